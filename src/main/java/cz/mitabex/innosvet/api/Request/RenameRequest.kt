/*
 * Pairs Vstelle with VstelleDescription; both are required and mutable.
 */
package cz.mitabex.innosvet.api.Request

class RenameRequest constructor(
    var Vstelle: String,
    var VstelleDescription: String
) {

}
