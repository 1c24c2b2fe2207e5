/*
 * Declares the one contract lookup repositories provide, returned as observable status-wrapped
 * results.
 */
package repository

import androidx.lifecycle.LiveData
import app.consumption.AccountGroup
import app.login.LoginCredentials
import cz.mitabex.innosvet.api.Response.Contract

interface Repository {
    fun getIdentityContracts(identity: AccountGroup, login: LoginCredentials): LiveData<Resource<List<Contract>>>
}
