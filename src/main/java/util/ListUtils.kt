/*
 * Returns a list's first element; first() throws NoSuchElementException on an empty list.
 */
package util

object ListUtils {
    fun <T> firstItem(list: List<T>): T = list.first()
}
