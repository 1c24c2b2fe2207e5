/*
 * List response whose elements are Document records, each a set of nullable strings describing one
 * file: description, category and grouping codes, file size, MIME type and extension, a detail
 * link, and the partner and contract it belongs to.
 */
package cz.mitabex.innosvet.api.Response

@Suppress("unused")
class DocumentsResponse : BaseResponse<DocumentsResponse.Document>() {
    class Document {
        var Description: String? = null
        var Vstele: String? = null

        var SubCat: String? = null
        var ServiceGroup: String? = null
        var Sparte: String? = null
        var FileDesc: String? = null
        var FileSize: String? = null
        var FileMime: String? = null
        var DocBarcode: String? = null
        var Detail_link: String? = null
        var FileExt: String? = null
        var AttachSri: String? = null
        var ZContPln: String? = null
        var Partner: String? = null
        var Contract: String? = null
        var ContractItemGuid: String? = null
    }
}
