package cz.mitabex.innosvet.api.Request

import com.google.gson.annotations.SerializedName

/*
    AUTOKOMPLETACE - Validacni pole
 */
class ValidateAddressRequest {

    /**
     * Holds one whole-address string, sent under WHOLE_ADDRESS.
     */
    class Values{
        @SerializedName("WHOLE_ADDRESS")
        var address: String? = null  // Ulice Cislo, Mesto, PSC
    }

    //  Cas v sekundach
    var id: Long? = (System.currentTimeMillis() / 1000)

    // ve kterych zemich hledame
    val countries = listOf("CZ")

    //  Ocekavane pole - hodnoty (overovane formular)
    var values: Values? = null

    companion object{
        /**
         * Unlike the suggestion request, countries is a list and no limit is sent. id is in whole
         * seconds.
         */
        fun create(address: String): ValidateAddressRequest {
            val request = ValidateAddressRequest()
            val values = Values()
            values.address = address
            request.values = values
            return request
        }
    }
}
