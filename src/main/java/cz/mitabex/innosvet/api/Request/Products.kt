/*
 * Holds one order line whose quantity defaults to "1"; all values are strings.
 */
package cz.mitabex.innosvet.api.Request

data class Products(val name: String, val unitPrice: String, val quantity: String = "1")
