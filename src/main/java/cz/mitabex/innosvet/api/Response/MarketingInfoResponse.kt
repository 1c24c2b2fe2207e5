package cz.mitabex.innosvet.api.Response

/**
 * List response whose entries are open string-keyed maps, with no fixed fields.
 */
class MarketingInfoResponse : BaseResponse<MarketingInfoResponse.MarketingInfo>() {
    class MarketingInfo : HashMap<String, Any>()
}
