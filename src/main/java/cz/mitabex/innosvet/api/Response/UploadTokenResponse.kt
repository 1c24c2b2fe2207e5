/*
 * Adds to the single-entity response a check of the minimum app version the server returns against
 * the app's own version, with both reduced to whole numbers by dropping the dots.
 */
package cz.mitabex.innosvet.api.Response

class UploadTokenResponse : BaseSingleResponse<UploadTokenResponse.Data>() {

    class Data {
        /**
         * Null or empty when the server sets no minimum.
         */
        var MinVersion: String? = null
    }

    // Only a trimmed five-character "x.y.z" minimum version is compared with the app version
    val isVersionSupported: Boolean
        get() {
            val version = "2.2.9".replace(".", "").toInt()
            // A null d or an absent or empty minimum counts as supported.
            val minVersion = d?.MinVersion?.takeIf { it.isNotEmpty() }?.trim() ?: return true
            if (minVersion.length != 5) return true
            // Digits are compared as one number: app "2.2.9" gives 229 and minimum "2.3.0" gives
            // 230, so unsupported.
            return version >= minVersion.replace(".", "").toInt()
        }
}
