package cz.mitabex.innosvet.api.Response

class MarketingInfoResponse : BaseResponse<MarketingInfoResponse.Meter>() {
    /**
     * Each item is a free-form key/value map with no fixed fields.
     */
    class Meter : HashMap<String, Any>()
}
