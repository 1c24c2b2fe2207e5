package app.consumption

import java.io.Serializable

class IntArrayGroup(val kind: Int, val alpha: Array<Int>?, val beta: Array<Int>?,
        val gamma: Array<Int>? = emptyArray(), val delta: Array<Int>? = emptyArray()) : Serializable {

    var extras: Array<Int>? = null
        private set

    /**
     * Returns this so the setter can be chained after construction.
     */
    fun setExtras(extras: Array<Int>?): IntArrayGroup {
        this.extras = extras
        return this
    }

}
