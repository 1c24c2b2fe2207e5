/*
 * A single-item response with one sensor's readings as strings plus a set of check results.
 * hasError scans those results for a failed sending check.
 */
package cz.mitabex.innosvet.api.Response

class SensorDataResponse : BaseSingleResponse<SensorDataResponse.SensorData>() {
    class SensorData {
        var DATUM_INSTALACE: String? = null
        var DATUM_POSL_ODECTU: String? = null
        var ID_SENZORU: String? = null
        var BATERIE: String? = null
        var SILA_SIGNALU: String? = null
        var POSL_STAV_PULZU: String? = null

        var ZSensorDataCheckResultSet: ZSensorDataCheckResultSet? = null

        /**
         * Returns true at the first result whose CHECKID is "SENDING" and whose ERROR is "ERROR".
         * A missing set, a missing list or an empty list gives false.
         */
        fun hasError(): Boolean {
            if (ZSensorDataCheckResultSet != null && ZSensorDataCheckResultSet?.results != null) {
                for (result in ZSensorDataCheckResultSet!!.results!!) {
                    // Putting the literal first makes a null field compare as false instead of
                    // failing.
                    if ("SENDING" == result.CHECKID && "ERROR" == result.ERROR) {
                        return true
                    }
                }
            }

            return false
        }
    }

    class ZSensorDataCheckResultSet {
        var results: List<Result>? = null
    }

    /**
     * This nested Result is separate from the package-level Result used by PdfResponse.
     */
    class Result {
        var CHECKID:String? = null
        var ERROR: String? = null
    }
}
