/*
 * Sign-in view model that records the entered credentials, starts an AWSMobileClient sign-in and
 * reports its progress through signInResult as loading, then success or error.
 */
package app.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.SignInResult
import repository.Resource

class SignInViewModel(context: Context) : ViewModel() {

    var userName: String? = null
        private set
    var password: String? = null
        private set
    val signInResult = MutableLiveData<Resource<SignInResult>>()

    private fun signIn(userName: String, password: String) {
        AWSMobileClient.getInstance().signIn(
            userName,
            password,
            null,
            object : Callback<SignInResult> {
                // Results are set through ThreadUtils.runOnUiThread because MutableLiveData.value
                // may only be assigned on the main thread.
                override fun onResult(signInResult: SignInResult) {
                    ThreadUtils.runOnUiThread {
                        this@SignInViewModel.signInResult.value = Resource.success(signInResult)
                    }
                }

                override fun onError(e: Exception) {
                    e.printStackTrace()
                    ThreadUtils.runOnUiThread {
                        signInResult.value = Resource.error(e)
                    }
                }
            })
    }

    fun login(userName: String, password: String) {
        this.userName = userName
        this.password = password
        // Loading is set before the sign-in starts, so observers see it ahead of the callback's
        // result.
        signInResult.value = Resource.loading()
        signIn(userName, password)

    }
}
