/*
 * Base view model holding a remote and a local repository, chosen per account group, plus a
 * refresh flag that every instance shares through the companion object.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import app.consumption.AccountGroup
import repository.LocalRepository
import repository.Repository
import repository.SapRepositoryImpl

open class BaseViewModel : ViewModel() {

    val repository = SapRepositoryImpl()
    val contractRepository = LocalRepository()

    companion object {
        private var refreshPending: Boolean = false

        // Returns true and clears the flag, so only the first caller after requestRefresh sees it;
        // later callers get false until the next request.
        fun consumeRefreshPending(): Boolean {
            if (refreshPending) {
                refreshPending = false
                return true
            }
            return false
        }
    }

    fun selectRepository(group: AccountGroup): Repository {
        if (group.isTypeOne())
            return contractRepository
        else
            return repository
    }


    fun requestRefresh() {
        refreshPending = true
    }
}
