/*
 * Sends a changed email and phone for one account, then emits loading followed by the returned
 * account or the caught error.
 */
package repository

import android.text.TextUtils
import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.ApiService
import cz.mitabex.innosvet.api.Request.ChangeContactsRequest
import cz.mitabex.innosvet.api.Response.AccountResponse

suspend fun LiveDataScope<Resource<AccountResponse>>.postChangeContactsSuspend(
    email: String?,
    phone: String?,
    accountId: String
) {
    emit(Resource.loading(null))
    try {
        // TextUtils.isEmpty is true for both null and "", so a blank field is sent as null rather
        // than as an empty string.
        val emailValue = if (TextUtils.isEmpty(email)) null else email
        val phoneValue = if (TextUtils.isEmpty(phone)) null else phone
        val api: ApiService = Api.get()
        val data: AccountResponse = api.postChangeContacts(
            ChangeContactsRequest(
                accountId,
                emailValue,
                phoneValue,
            )
        )
        emit(Resource.success(data))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
