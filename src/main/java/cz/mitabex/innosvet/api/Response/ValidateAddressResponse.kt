/*
 * Models an address-validation reply in three levels: a result code, then a Result with an id and
 * candidate addresses, then each Address's Value. Gson fills the Value fields from uppercase JSON
 * keys. Value has private setters, while Result and Address stay writable.
 */
package cz.mitabex.innosvet.api.Response

import com.google.gson.annotations.SerializedName

class ValidateAddressResponse {

    var resultCode: String? = null
        private set
    var result: Result? = null
        private set

    class Result {
        var id: String? = null
        /**
         * Null when the reply has no addresses key, so check it before iterating.
         */
        var addresses: List<Address>? = null
    }

    class Address {
        var values: Value? = null
    }

    class Value {
        @SerializedName("WHOLE_ADDRESS")
        var wholeAddress: String? = null
            private set

        @SerializedName("CITY")
        var city: String? = null
            private set

        @SerializedName("MUNICIPALITY")
        var municipalCity: String? = null
            private set

        @SerializedName("ZIP")
        var zip: String? = null
            private set

        @SerializedName("MUNICIPALITY_PART_NAME")
        var partName: String? = null
            private set

        /**
         * Unlike the suggestion reply, the street here comes from STREET_NAME, and a municipality
         * part name is read as well.
         */
        @SerializedName("STREET_NAME")
        var street: String? = null
            private set

        @SerializedName("STREET_AND_NUMBER")
        var streetAndNumber: String? = null
            private set

        @SerializedName("NUMBER")
        var number: String? = null
            private set
    }
}
