/*
 * Holds a single required ALIAS string that stays mutable after construction.
 */
package cz.mitabex.innosvet.api.Request

class UserStatusRequest constructor(
    var ALIAS: String
) {

}
