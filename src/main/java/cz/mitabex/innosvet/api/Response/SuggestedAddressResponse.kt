/*
 * Models an address-suggestion reply: a result code plus suggestions, each with an id and a Values
 * object. Gson maps the Values fields from uppercase JSON keys. The setters are private, so
 * outside code cannot assign these fields.
 */
package cz.mitabex.innosvet.api.Response

import com.google.gson.annotations.SerializedName

class SuggestedAddressResponse {

    var resultCode: String? = null
        private set
    var suggestions: List<Suggestion>? = null
        private set

    class Suggestion {
        var id: String? = null

        var values: Values? = null

        override fun toString(): String {
            // Shows the whole address text wherever the suggestion is printed. It throws
            // NullPointerException if values or wholeAddress is null.
            return values!!.wholeAddress!!
        }
    }

    class Values {

        @SerializedName("WHOLE_ADDRESS")
        var wholeAddress: String? = null
            private set

        @SerializedName("CITY")
        var city: String? = null
            private set

        @SerializedName("ZIP")
        var zip: String? = null
            private set

        @SerializedName("STREET")
        var street: String? = null
            private set

        @SerializedName("NUMBER")
        var number: String? = null
            private set

        /**
         * Mapped from the MUNICIPALITY key, not from CITY.
         */
        @SerializedName("MUNICIPALITY")
        var municipalCity: String? = null
            private set

        @SerializedName("STREET_AND_NUMBER")
        var streetAndNumber: String? = null
            private set
    }
}
