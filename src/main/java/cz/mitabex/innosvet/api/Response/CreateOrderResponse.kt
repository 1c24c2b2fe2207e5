/*
 * Wraps the create-order reply: one nullable data record carrying the order ids, a redirect URI
 * and a nested Status with codes and a description.
 */
package cz.mitabex.innosvet.api.Response

class CreateOrderResponse {
    var MT_CreateOrder_Response: CreateOrderResponseData? = null

    class Status {
        var code: String? = null
        var codeLiteral: String? = null
        var statusCode: String? = null
        var statusDesc: String? = null
    }

    class CreateOrderResponseData {
        var extOrderId: String? = null
        var orderId: String? = null
        var redirectUri: String? = null
        var status: Status? = null
    }
}
