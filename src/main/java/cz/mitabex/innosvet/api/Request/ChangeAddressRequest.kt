/*
 * Address change body. All eleven fields are required non-null strings, so an absent part still
 * needs a string value.
 */
package cz.mitabex.innosvet.api.Request

class ChangeAddressRequest(
        val PARTNER: String,
        val ADR_KIND: String,
        val STREET: String,
        val HOUSE_NUM1: String,
        val HOUSE_NUM2: String,
        val CITY1: String,
        val CITY2: String,
        val POST_CODE: String,
        val CONTRACT: String,
        val PO_BOX: String,
        val TEST: String
) {
}
