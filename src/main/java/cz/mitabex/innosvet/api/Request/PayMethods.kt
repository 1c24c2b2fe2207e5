/*
 * Holds a PayMethod only in production builds; otherwise payMethod is null.
 */
package cz.mitabex.innosvet.api.Request

import app.helpers.isProductionBuild

data class PayMethods(val payMethod: PayMethod? = if (isProductionBuild()) PayMethod() else null)
