/*
 * Describes one service offer as read-only, nullable text fields, plus two mutable flags declared
 * outside the constructor.
 */
package cz.mitabex.innosvet.api.Response

data class Service(
        val Title: String?,
        val Subtitle: String?,
        val ImageUrl: String?,
        val BadgeLabel: String?,
        val Link: String?,
        val LinkTitle: String?,
        val ButtonLabel: String?,
        val CTALink: String?,
        val CTALinkTitle: String?,
        val ProcessType: String?,
        val CmbDescription: String?,
        val CmbNote: String?,
        val BackgroundColor: String?,
        val ButtonColor: String?,
        val BadgeColor: String?,
        val ClaimedNote: String?,
        val IdentityAttribute: String?) {


    /**
     * Because these flags sit outside the primary constructor, they default to false and are left
     * out of the generated equals, hashCode, copy and toString.
     */
    var hasService: Boolean = false
    var disableOrder: Boolean = false
}
