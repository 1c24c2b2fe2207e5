/*
 * Binds BaseResponse to AccountData, so getResults returns AccountData items.
 */
package cz.mitabex.innosvet.api.Response

class AccountResponse : BaseResponse<AccountData>()
