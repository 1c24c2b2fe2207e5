/*
 * Holds one contract's details and nested sub-records as read-only nullable properties, each
 * starting at null, so nothing in this class assigns them.
 */
package cz.mitabex.innosvet.api.Response

class ContractsSet {
    val CONTDUR: String? = null
    val CONTEND: String? = null // end contract
    val CONTSTART: String? = null // begin contract
    val CONTRACT_ID: String? = null
    val DESCRIPTION: String? = null
    val ITEM_GUID: String? = null
    val ORDERED_PROD: String? = null
    val STATUS: String? = null
    val STATUS_TEXT: String? = null
    val ZCONTPLN: String? = null
    val ZContractCorrAddr: ZContractCorrAddr? = null
    val ZContractCustomer: ZContractCustomer? = null
    val ZContractDSLSet: ZContractDSLSet? = null
    val ZContractDevice: ZContractDevice? = null
    val ZContractDeviceGeraetSet: ZContractDeviceGeraetSet? = null
    val ZContractStatusSet: ZContractStatusSet? = null
}
