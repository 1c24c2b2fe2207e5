package cz.mitabex.innosvet.fragment

/**
 * Marker for top-level menu fragments.
 */
interface IRootFragment
