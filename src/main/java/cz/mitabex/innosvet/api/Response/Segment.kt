/*
 * Models a targeting segment by its Id and decides whether a list of segments applies to the
 * current user. An Id is either a whole value such as SEGMENT_ALL or a user-type value, or a
 * user-type prefix followed by a commodity or sensor suffix taken from the constants.
 * isForCurrentUsers walks the segments once. It returns early on a broad match and otherwise
 * combines each refined segment's match against the user's contracts with AND.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class Segment : Serializable {
    var Id: String? = null

    companion object {
        const val SEGMENT_CUSTOMER = "zakaznik"
        const val SEGMENT_NO_CUSTOMER = "nezakaznik"
        const val SEGMENT_ALL = "vsichni"

        /**
         * These suffixes follow a user-type prefix. For example, "zakaznik" + SEGMENT_GAS gives a
         * customer segment limited to gas contracts.
         */
        const val SEGMENT_COMODITY_ALL = "-komodita-vse"
        const val SEGMENT_EL = "-komodita-ee"
        const val SEGMENT_GAS = "-komodita-zp"

        const val SEGMENT_SENSOR_ALL = "-senzor-vse"
        const val SEGMENT_SENSOR = "-senzor-se-senzorem"
        const val SEGMENT_NOSENSOR = "-senzor-bez-senzoru"


        /**
         * Returns true at once on SEGMENT_ALL or the exact user-type Id, whatever came earlier.
         * Otherwise only segments starting with the user segment count, and each must match some contract; with
         * none counted the result is false.
         */
        fun isForCurrentUsers(segments: List<Segment>?, contracts: List<Contract>?, isCustomer: Boolean): Boolean {
            try {
                // userSegment is also the prefix that refined Ids are tested against.
                // "nezakaznik…" never starts with "zakaznik" and the reverse is also true, so
                // customer and non-customer segments stay apart.
                val userSegment = if (isCustomer) SEGMENT_CUSTOMER else SEGMENT_NO_CUSTOMER
                // segmentsMatch starts true and can only turn false. correctCount records whether
                // any refined segment was seen, so an empty or unrelated list does not count as a
                // match.
                var segmentsMatch = true
                var correctCount = false
                if (segments != null) {
                    for (segment in segments) {
                        if (segment.Id == SEGMENT_ALL) {
                            return true
                        } else if (segment.Id == userSegment) {
                            return true
                        } else if (segment.Id!!.startsWith(userSegment)) {
                            //segment pro typ uzivatele upresneny komoditou nebo senzorem
                            var found = false

                            if (contracts != null) {
                                for (contract in contracts) {
                                    //segment odpovida komodite nebo senzoru nektere smlouvy
                                    val comodity = if (contract.isGas()) SEGMENT_GAS else SEGMENT_EL
                                    val sensors = if (contract.SENZOR_ACTIVE!!) SEGMENT_SENSOR else SEGMENT_NOSENSOR
                                    // A refined segment fits a contract if it ends with that
                                    // contract's commodity or sensor suffix, or with either "all"
                                    // suffix. For example, "zakaznik-senzor-se-senzorem" fits a
                                    // contract with SENZOR_ACTIVE true through endsWith(sensors).
                                    if (segment.Id!!.endsWith(comodity) || segment.Id!!.endsWith(SEGMENT_COMODITY_ALL) || segment.Id!!.endsWith(sensors) || segment.Id!!.endsWith(SEGMENT_SENSOR_ALL)) {
                                        found = true
                                    }
                                }
                            }
                            // For example, take "zakaznik-komodita-zp" and "zakaznik-komodita-ee"
                            // with only one gas contract. The first sets found to true and the
                            // second leaves it false, so the result is false.
                            segmentsMatch = segmentsMatch and found
                            correctCount = true
                        }
                    }
                }

                if (correctCount) {
                    return segmentsMatch
                }
            } catch (e: Exception) {
            }

            // Reached when no refined segment was counted, or when any exception in the loop was
            // caught above.
            return false
        }
    }
}
