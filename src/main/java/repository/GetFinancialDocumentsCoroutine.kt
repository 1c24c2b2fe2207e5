package repository

import androidx.lifecycle.LiveDataScope
import app.consumption.AccountGroup
import cz.mitabex.innosvet.api.Api

suspend fun LiveDataScope<Resource<Any?>>.getFinancialDocumentsCoroutine(filter: AccountGroup) {
    try {
        emit(Resource.loading(null))
        // For accounts A and B this builds ((Partner eq 'A' or Partner eq 'B') and ServiceGroup eq
        // 'FINANCE' ).
        var settingStructure = "(("


        for (accountBuilder in filter.accountsList) {
            settingStructure += "Partner eq '${accountBuilder.AccountID}' or "
        }

        // drop the trailing " or "
        if (settingStructure.length > 1) {
            // With no accounts the end index is -2, so substring throws and an error is emitted.
            settingStructure = settingStructure.substring(0, (settingStructure.length - 4))
        }

        settingStructure += ")"

        settingStructure += " and ServiceGroup eq 'FINANCE'"

        settingStructure += " )"

        val response = Api.get().getDocuments(settingStructure)

        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
