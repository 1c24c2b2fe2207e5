/*
 * Describes a banner with text, a link, an image, target segments and an ISO validity window.
 * isValid shows it only when Segment.isForCurrentUsers accepts the given contracts and customer
 * flag, and the current time falls inside the window.
 */
package cz.mitabex.innosvet.api.Response

import app.helpers.DateUtils2

class Banner {

    var Id: String? = null

    var ValidFrom: String? = null

    var ValidTo: String? = null

    var Link: String? = null

    var LinkText: String? = null

    var Image: String? = null

    var Header: String? = null

    var FirstLineText: String? = null

    var SecondLineText: String? = null

    var ThirdLineText: String? = null

    var Segments: List<Segment>? = null

    fun isValid(list: List<Contract>, isCustomer: Boolean): Boolean {
        // When Segments is null, the banner never shows, whatever its dates are.
        return if (Segments != null && Segment.isForCurrentUsers(Segments!!, list, isCustomer)) {
            try {
                val from = DateUtils2.parseIsoDateTime(ValidFrom).timeInMillis
                val to = DateUtils2.parseIsoDateTime(ValidTo).timeInMillis
                val now = System.currentTimeMillis()
                // The start is inclusive and the end exclusive, so a banner whose ValidTo equals
                // now is already hidden.
                now >= from && now < to
            } catch (e: Exception) {
                false
            }
        } else {
            false
        }

    }

}
