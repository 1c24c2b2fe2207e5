/*
 * Nests a single order's status string under MT_GetOrder_response, then orders. Status separately
 * groups code and description strings.
 */
package cz.mitabex.innosvet.api.Response

class OrderStatusResponse {

    var MT_GetOrder_response: GetOrder_response? = null

    class GetOrder_response {
        var orders: Order? = null
    }

    class Order {
        var status: String? = null
    }

    class Status {
        var code: String? = null
        var codeLiteral: String? = null
        var statusCode: String? = null
        var statusDesc: String? = null
    }
}
