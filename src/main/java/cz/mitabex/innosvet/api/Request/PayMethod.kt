/*
 * type is always "PBL"; value is "c" in production, otherwise "t".
 */
package cz.mitabex.innosvet.api.Request

import app.helpers.isProductionBuild

class PayMethod{
    val type: String = "PBL"
    val value: String = if (!isProductionBuild()) "t" else "c"
}
