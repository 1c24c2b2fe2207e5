/*
 * Partner and ElkoType are both required and mutable, with no defaults.
 */
package cz.mitabex.innosvet.api.Request

class SetElkoRequest constructor(
    var Partner: String,
    var ElkoType: String
) {

}
