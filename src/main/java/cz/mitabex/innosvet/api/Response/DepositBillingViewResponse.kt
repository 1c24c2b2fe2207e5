/*
 * Specializes BaseSingleResponse for a single BillingView payload.
 */
package cz.mitabex.innosvet.api.Response

class DepositBillingViewResponse : BaseSingleResponse<BillingView>()
