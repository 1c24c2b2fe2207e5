/*
 * Wraps a result object d; guid reads its GUID and throws NullPointerException while d is null.
 */
package cz.mitabex.innosvet.api.Response

class AddDeviceResponse {

    var d: Result? = null
    val guid: String?
        get() = d!!.GUID

    inner class Result {

        var GUID: String? = null

    }

}
