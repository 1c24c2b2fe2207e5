/*
 * Maps JSON keys to friendlier property names through Gson's SerializedName. It also keeps local
 * read and deleted state and checks whether the current time lies in the message's validity
 * window.
 */
package cz.mitabex.innosvet.api.Response

import app.helpers.DateUtils2
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Message : Serializable {

    @SerializedName("Id")
    var originalId: String? = null

    @SerializedName("Header")
    var title: String? = null

    @SerializedName("ValidFrom")
    var validFrom: String? = null

    @SerializedName("ValidTo")
    var validTo: String? = null

    @SerializedName("Content")
    var text: String? = null

    var Segments: List<Segment>? = null
    var isReaded: Boolean = false
    /**
     * Stored as an Int flag: 0 until markDeleted sets it to 1.
     */
    var isDeleted: Int = 0

    /**
     * True only when validFrom <= now < validTo, so the end is exclusive. For a window from 10:00
     * to 12:00, a check at 12:00 gives false. Any exception from parsing either date also gives
     * false.
     */
    val isValid: Boolean
        get() {
            try {
                val fromDateTime = DateUtils2.parseIsoDateTime(validFrom).timeInMillis
                val toDateTime = DateUtils2.parseIsoDateTime(validTo).timeInMillis
                val currentDateTime = System.currentTimeMillis()
                return fromDateTime <= currentDateTime && toDateTime > currentDateTime
            } catch (ex: Exception) {
                return false
            }

        }

    fun markDeleted() {
        isDeleted = 1
    }
}
