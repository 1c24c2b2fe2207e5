/*
 * Holds a help page's content as Int ids: a title, optional heading and paragraph arrays, bullet
 * arrays that default to empty, and extras attached after construction.
 */
package app.consumption

import java.io.Serializable

class HelpItem(val title: Int, val headings: Array<Int>?, val paragraphs: Array<Int>?,
        val bulletTitles: Array<Int>? = emptyArray(), val bullets: Array<Int>? = emptyArray()) : Serializable {

    var extras: Array<Int>? = null
        private set

    /**
     * Returns this so the setter can be chained after construction.
     */
    fun setExtras(extras: Array<Int>?): HelpItem {
        this.extras = extras
        return this
    }

}
