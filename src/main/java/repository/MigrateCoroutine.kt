/*
 * Builds an OData filter from the stored users whose old credentials still work, the signed-in
 * user's preferred username and an optional email. It then deletes every user in the list, sends
 * the migration request and emits its body. Loading is emitted first, and any exception outside
 * the per-user check becomes an error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.data.UserData
import okhttp3.ResponseBody

/**
 * Doubles single quotes for an OData literal; a null value turns into the text null.
 */
private fun odataString(value: String?): String = value.toString().replace("'", "''")

suspend fun LiveDataScope<Resource<ResponseBody>>.migrateCoroutine(
        users: MutableList<UserData>,
        email: String?,
        migrationUser: String,
        migrationPassword: String
) {
    try {
        emit(Resource.loading())
        val currentUser = AWSMobileClient.getInstance()

        val userAttributes = currentUser.getUserAttributes()
        val preferredUserName = userAttributes["preferred_username"]
        var aids="("
        for (user in users) {
            try {
                // If this call throws, the user gets no AccountID clause.
                Api.get().getOldSupplyPoints(user.userName, user.password)
                aids = aids+"AccountID eq '"+odataString(user.userName)+"' or "
            } catch (e: Exception) {
                //invalid user, ignore
                println("Error, "+user.userName+" not migrated")
            }
        }
        if(aids.length>1) {
            // Drops the trailing " or ", so users a and b give (AccountID eq 'a' or AccountID eq
            // 'b'); with no valid user only "(" remains, giving "()".
            aids = aids.substring(0, aids.length - 4)
        }
        aids=aids+")"
        val filter = aids+" and ZZIwelcomeUser eq '"+odataString(preferredUserName)+"'"
        val newFilter = if(email!=null) {
            filter + " and EmailAddress eq '" + odataString(email)+"'"
        } else {
            filter
        }

        println("migrate(), filter: "+newFilter)
        for (user in users) {
            user.delete()
        }

        val response = Api.get().migrate(migrationUser, migrationPassword, newFilter)
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
