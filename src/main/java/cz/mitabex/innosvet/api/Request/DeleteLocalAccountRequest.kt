/*
 * Has the same two fields and "IDEL" default as DeleteAccountRequest.
 */
package cz.mitabex.innosvet.api.Request

class DeleteLocalAccountRequest constructor(
    var ZZIwelcomeUser: String,
    var Action: String = "IDEL"
) {

}
