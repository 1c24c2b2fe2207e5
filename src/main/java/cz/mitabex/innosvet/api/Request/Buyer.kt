/*
 * Buyer identity: an email plus a language code that defaults to "cs".
 */
package cz.mitabex.innosvet.api.Request

data class Buyer(val email: String, val language: String = "cs")
