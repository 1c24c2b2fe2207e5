/*
 * Holds a user id, with Action defaulting to "IDEL".
 */
package cz.mitabex.innosvet.api.Request

class DeleteAccountRequest constructor(
    var ZZIwelcomeUser: String,
    var Action: String = "IDEL"
) {

}
