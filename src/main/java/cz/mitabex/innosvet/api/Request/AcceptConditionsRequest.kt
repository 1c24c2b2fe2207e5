/*
 * Body for accepting conditions; both fields default, so no arguments are needed.
 */
package cz.mitabex.innosvet.api.Request

class AcceptConditionsRequest (var ZzTermCond: String = "X", var ZzProcess: String = "CNDTN")
