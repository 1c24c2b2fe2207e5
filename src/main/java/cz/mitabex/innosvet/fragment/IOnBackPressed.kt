package cz.mitabex.innosvet.fragment

/**
 * Implement in fragment to override behaviour of back button
 */
interface IOnBackPressed {
    /**
     * Implementations report through the returned Boolean whether they handled the press
     * themselves.
     */
    fun handleBackPress() : Boolean
}
