/*
 * Sends a PIN-send request for the signed-in user. It reads preferred_username from the AWS mobile
 * client's attributes, adds a fresh random GUID and the given identifiers, then posts the request.
 */
package repository

import androidx.lifecycle.LiveDataScope
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.SendPinSetRequest
import retrofit2.HttpException
import java.util.UUID

suspend fun LiveDataScope<Resource<Any?>>.postPinSendSetCoroutine(
    businessPartner: String,
    variableSymbol: String,
    taxNumber: String,
    pod: String,
    contract: String,
    application: String
) {
    try {
        emit(Resource.loading(null))

        val userInfo: Map<String, String> = AWSMobileClient.getInstance().userAttributes
        // userId is null when the attribute is absent and is passed on unchanged.
        val userId = userInfo["preferred_username"]

        val guid = UUID.randomUUID().toString()
        val request = SendPinSetRequest(
            guid,
            businessPartner,
            variableSymbol,
            taxNumber,
            pod,
            contract,
            userId,
            application
        )
        val response = Api.get().postSendPinSet(request)
        // A non-2xx response does not throw, so it is wrapped in an HttpException and emitted as
        // error. Network and attribute-lookup failures reach the catch instead.
        if (response.isSuccessful)
            emit(Resource.success(response))
        else
            emit(Resource.error(HttpException(response)))

    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
