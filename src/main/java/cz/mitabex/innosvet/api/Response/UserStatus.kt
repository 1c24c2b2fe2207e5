/*
 * Holds the single Result string of a user-status reply.
 */
package cz.mitabex.innosvet.api.Response

class UserStatus {

    var Result: String? = null
}
