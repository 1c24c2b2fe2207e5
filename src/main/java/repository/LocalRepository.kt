package repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.consumption.AccountGroup
import app.consumption.ConsumptionHistory
import app.login.LoginCredentials
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.data.SupplyPoint
import kotlinx.coroutines.Dispatchers

/**
 * Repository backed by locally stored supply points.
 */
class LocalRepository : Repository {

    /**
     * Emits loading first, then success with the list. Any exception becomes an error Resource
     * instead.
     */
    override fun getIdentityContracts(identity: AccountGroup, login: LoginCredentials):
            LiveData<Resource<List<Contract>>> = liveData(Dispatchers.IO) {
        try {
            emit(Resource.loading())
            emit(Resource.success(findContracts(login)))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    fun getLocalConsumptionData(contract: Contract): LiveData<ConsumptionHistory> = liveData(Dispatchers.IO) {
        try {
            // A null localSupplyPoint throws here, so observers see no value at all.
            emit(ConsumptionHistory.factory.fromSupplyPoint(contract.localSupplyPoint!!))
        } catch (e: Exception) {
            // Failures are ignored; nothing is emitted.
        }
    }

    /**
     * Keeps points whose contractId equals the login email, so no match yields an empty list. The
     * flag passed to Contract is true for electricity points (TYPE_EL).
     */
    fun findContracts(login: LoginCredentials): List<Contract> {
        val allPoints = SupplyPoint.getAllPoints()
        return allPoints
            .filter { it.contractId == login.getEmail() }
            .map { point -> Contract(point, point.type == SupplyPoint.TYPE_EL) }
    }
}
