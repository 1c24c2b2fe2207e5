/*
 * Serializable holder for a partner record from the API. Every field is a nullable string that
 * stays null until it is set.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class Partner : Serializable {
    var BUSINESS_PARTNER:String ?= null
    var NAME_FIRST:String ?= null
    var NAME_LAST:String ?= null
    var NAME_ORG:String ?= null
    var VARIABLE_SYMBOL:String ?= null
    var TAXNUM:String ?= null
    var POD:String ?= null
    var ISU_CONTRACT:String ?= null
    var STATUS:String ?= null
}
