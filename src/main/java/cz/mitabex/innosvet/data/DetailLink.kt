package cz.mitabex.innosvet.data

/**
 * Parses a ';'-separated detail link into its FA, PZ, CI, FI and SK values.
 */
class DetailLink(detailLink: String?) {

    var fa: String? = null
    var pz: String? = null
    var ci: String? = null
    var fi: String? = null
    var sk: String? = null

    init {
        // A null link leaves every field null; segments with no known prefix are ignored.
        detailLink?.split(";")?.forEach {
            when {
                // substring(3) drops the two-letter key and one separator, so "FA=123" gives
                // "123". A repeated key keeps its last value.
                it.startsWith("FA") -> fa = it.substring(3)
                it.startsWith("PZ") -> pz = it.substring(3)
                it.startsWith("CI") -> ci = it.substring(3)
                it.startsWith("FI") -> fi = it.substring(3)
                it.startsWith("SK") -> sk = it.substring(3)
            }
        }
    }
}
