package cz.mitabex.innosvet.api.Response

/**
 * List response whose entries are NonCommodity records, adding nothing further.
 */
class NonCommoditySetResponse : BaseResponse<NonCommodity>() {
}
