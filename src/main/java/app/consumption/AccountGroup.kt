package app.consumption

import cz.mitabex.innosvet.api.Response.AccountData
import java.io.Serializable

class AccountGroup(data: AccountData, typeCode: Int = 0) : Serializable {

    val identityId: String
    val identityName: String
    val birthdate: String
    val category: String?
    val accountId: String?

    val accountsList: ArrayList<AccountData> = ArrayList()
    var podCount: Int
        private set
    var flagged: Boolean = false
        set
    var shortAddress: String?
    private var typeCode: Int

    var email: String? = null
    var tel: String? = null

    init {
        accountsList.add(data)

        // Each !! throws on a null field, so construction fails on incomplete data.
        identityId = data.getZIdentityID()!!
        identityName = data.getZIdentityName()!!
        // The result is unused; this only throws if the sort value is null or not a number.
        data.getZIdentitySort()!!.toInt()
        podCount = data.getZIdentityPODCount()!!.toInt()
        birthdate = data.getZIdentityBirthdt()!!
        shortAddress = data.getStandardAccountAddress()?.getAddressInfo()?.getShortForm()
        this.typeCode = typeCode

        // Categories 1, 3 and 5 always get type 3
        if (data.getZIdentityCategory() == "1" || data.getZIdentityCategory() == "3" || data.getZIdentityCategory() == "5") {
            this.typeCode = 3
        }
        category = data.getZIdentityCategory()
        email = data.getZsContactEmail()
        tel = data.getZsContactTel()
        accountId = data.getAccountID()
    }

    fun hasIweloAccount() = accountsList.any { (it.getZzRegistrationType() == "IWELO") || it.getZzRegistrationType() == "IWELK" }

    fun addAccount(data: AccountData) {
        accountsList.add(data)
        // Counts add up across merged accounts; a null count throws.
        podCount += data.getZIdentityPODCount()!!.toInt()
    }

    /**
     * "jan novak" gives "JN", a single word gives its first letter, and an empty name gives "".
     */
    fun getInitials(): String {
        val parts = identityName.split(" ")
        if (parts.size > 1) {
            var first = parts.first()
            var last = parts.last()
            if (first.length > 1) first = first.substring(0, 1)
            if (last.length > 1) last = last.substring(0, 1)
            return first.toUpperCase() + last.toUpperCase()
        } else if (parts.size > 0) {
            val first = parts.first()
            return (if (first.length > 1) first.substring(0, 1).toUpperCase() else first.toUpperCase())
        }
        return ""
    }

    /**
     * Only unflagged standard groups that are not type one are checked; every other group reports
     * true.
     */
    fun hasNoTermCond(): Boolean = if (!isTypeOne() && isStandard() && !flagged) accountsList.all { it.getZzTermCond() == "X" } else true

    fun containsAccount(id: String?) = accountsList.any { it.getAccountID() == id }

    /**
     * The default type 0 also counts as standard.
     */
    fun isStandard() = (typeCode != 2)

    fun isTypeOne() = typeCode == 1

    fun isCategoryFive() = category == "5"

    fun isCategoryFiveOrThree() = (category == "5") || (category == "3")

    fun isTypeTwo() = typeCode == 2

    fun isTypeThree() = typeCode == 3

    companion object {

    }

}
