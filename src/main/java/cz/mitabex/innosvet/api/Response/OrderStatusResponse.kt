package cz.mitabex.innosvet.api.Response

class OrderStatusResponse {

    var MT_GetOrder_response: GetOrder_response? = null

    class GetOrder_response {
        /**
         * Despite the plural name, orders holds a single Order, not a list.
         */
        var orders: Order? = null
    }

    class Order {
        var status: kotlin.String? = null
    }

    class Status {
        var code: kotlin.String? = null
        var codeLiteral: kotlin.String? = null
        var statusCode: kotlin.String? = null
        var statusDesc: kotlin.String? = null
    }
}
