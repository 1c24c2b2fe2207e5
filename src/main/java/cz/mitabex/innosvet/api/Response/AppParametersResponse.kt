/*
 * Holds app configuration values. isVersionSupported decides whether the built-in version 2.2.9
 * meets min_version, and it allows the app whenever min_version is empty or not five characters
 * long.
 */
package cz.mitabex.innosvet.api.Response

class AppParametersResponse {
    var min_version: String? = null

    // long
    var cmb_timeout_app: Long? = null

    var logout_period_app: Long? = null

    var cmb_contract_validity: String? = null

    var cmb_com_dash_ee: String? = null

    var cmb_com_dash_zp: String? = null

    fun isVersionSupported(): Boolean {
        if (min_version.isNullOrEmpty()) {
            return true
        }
        val minVersion = min_version!!.trim()
        // only versions in the form "x.y.z" are compared
        if (minVersion.length != 5) {
            return true
        }
        // Dots are stripped and the digits compared as one number. For "2.3.0", value1 is 230,
        // which is above 229, so the result is false; "2.2.9" or "2.1.5" return true.
        val value1 = minVersion.replace(".", "").toInt()
        val value2: Int = "2.2.9".replace(".", "").toInt()
        return (value2 >= value1)
    }

}
