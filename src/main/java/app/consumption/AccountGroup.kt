/*
 * Collects account records behind the identity of the first record passed to the constructor,
 * which fixes the name, birthdate, category, contact data and type code. addAccount appends
 * further records and adds their POD counts to the running total. The type code given by the
 * caller is replaced by 3 for categories "1", "3" and "5". The type predicates and hasNoTermCond
 * all read that code.
 */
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

        // Each !! throws NullPointerException when the field is missing, and a non-numeric count
        // makes toInt throw, so construction fails outright.
        identityId = data.ZIdentityID!!
        identityName = data.ZIdentityName!!
        data.ZIdentitySort!!.toInt()
        podCount = data.ZIdentityPODCount!!.toInt()
        birthdate = data.ZIdentityBirthdt!!
        shortAddress = data.StandardAccountAddress?.AddressInfo?.ShortForm
        this.typeCode = typeCode

        // Categories 1, 3 and 5 always get type 3
        if (data.ZIdentityCategory == "1" || data.ZIdentityCategory == "3" || data.ZIdentityCategory == "5") {
            // This overrides even a caller value of 2: typeCode 2 with category "3" becomes 3, so
            // isTypeTwo is false and isStandard is true.
            this.typeCode = 3
        }
        category = data.ZIdentityCategory
        email = data.ZsContactEmail
        tel = data.ZsContactTel
        accountId = data.AccountID
    }

    /**
     * Matches either registration value on any record in the group.
     */
    fun hasIweloAccount() = accountsList.any { (it.ZzRegistrationType == "IWELO") || it.ZzRegistrationType == "IWELK" }

    fun addAccount(data: AccountData) {
        accountsList.add(data)
        // A null or non-numeric count on the added record throws here.
        podCount += data.ZIdentityPODCount!!.toInt()
    }

    /**
     * Takes the first letter of the first and last space-separated words: "jan van novak" gives
     * "JN", and a single word "anna" gives "A".
     */
    val initials: String get() {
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
     * Checks term conditions only for standard, non-type-one, unflagged groups, where every record
     * needs ZzTermCond "X". All other groups report true.
     */
    fun hasNoTermCond(): Boolean = if (!isTypeOne() && isStandard() && !flagged) accountsList.all { it.ZzTermCond == "X" } else true

    fun containsAccount(id: String?) = accountsList.any { it.AccountID == id }

    fun isStandard() = (typeCode != 2)
    /**
     * The JvmName keeps this getter's JVM name from clashing with the isStandard() function.
     */
    @get:JvmName("standardState") val isStandard get() = isStandard()

    fun isTypeOne() = typeCode == 1
    @get:JvmName("typeOneState") val isTypeOne get() = isTypeOne()

    fun isCategoryFive() = category == "5"

    val isCategoryFiveOrThree get() = (category == "5") || (category == "3")

    fun isTypeTwo() = typeCode == 2
    @get:JvmName("typeTwoState") val isTypeTwo get() = isTypeTwo()

    fun isTypeThree() = typeCode == 3
    @get:JvmName("typeThreeState") val isTypeThree get() = isTypeThree()

    companion object {

    }

}
