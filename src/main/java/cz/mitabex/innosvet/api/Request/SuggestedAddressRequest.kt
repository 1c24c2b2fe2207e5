package cz.mitabex.innosvet.api.Request

import com.google.gson.annotations.SerializedName

/*
    AUTOKOMPLETACE - Hledaci pole
 */
class SuggestedAddressRequest {

    /**
     * Only street is filled by create. City and zip stay null.
     */
    class Values {
        @SerializedName("STREET_AND_NUMBER")
        var street: String? = null //  Ulice a cislo popisne, orientacni

        @SerializedName("CITY")
        var city: String? = null    //  Mesto

        @SerializedName("ZIP")
        var zip: String? = null     //  PSC
    }

    //  Cas v sekundach
    var id: Long? = (System.currentTimeMillis() / 1000)

    // ve kterych zemich hledame
    val country = "CZ"

    //  od kterych policek zkousime hledat - ulici, respektive adresu s popisnym cislem.
    val fieldType = "STREET_AND_NUMBER"

    // kolik nalezeni vracet
    val limit = 10

    //  Ocekavane pole - hodnoty
    var values: Values? = null

    companion object{
        /**
         * id is taken in whole seconds when the request is built, so 5999 ms gives 5. Two requests
         * in the same second share an id.
         */
        fun create(search: String): SuggestedAddressRequest {
            val request = SuggestedAddressRequest()
            val values = Values()
            values.street = search
            request.values = values
            return request
        }
    }
}
