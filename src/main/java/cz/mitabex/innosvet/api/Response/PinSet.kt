/*
 * Serializable holder with the same fields as PinResponse in a different order. Every field is a
 * nullable string that stays null until it is set.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class PinSet : Serializable {
    var SESSION_ID:String ?= null
    var BUSINESS_PARTNER:String ?= null
    var ISU_CONTRACT:String ?= null
    var VARIABLE_SYMBOL:String ?= null
    var TAXNUM:String ?= null
    var STATUS:String ?= null
    var POD:String ?= null
    var RECIPIENT:String ?= null
}
