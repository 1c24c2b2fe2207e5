/*
 * Reads the signed-in user's preferred_username from AWSMobileClient attributes and requests that
 * user's status, emitting loading, then success or error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.UserStatusRequest

class GetUserStatusCoroutine(private val scope: LiveDataScope<Resource<Any?>>) {
    suspend fun load() {
        try {
            scope.emit(Resource.loading())

            val awsMobileClient = AWSMobileClient.getInstance()
            val attributes = awsMobileClient.userAttributes

            // toUpperCase() with no arguments converts using the device's default locale.
            val username = attributes["preferred_username"]?.toUpperCase()
            // If the attribute is missing, !! throws NullPointerException, and the catch below
            // turns it into an error resource.
            val apiResponse = Api.get().getUserStatus(UserStatusRequest(username!!))
            scope.emit(Resource.success(apiResponse))
        } catch (ex: Exception) {
            scope.emit(Resource.error(ex))
        }
    }
}
