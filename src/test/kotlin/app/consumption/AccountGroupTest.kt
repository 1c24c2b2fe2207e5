/*
 * Checks how AccountGroup turns the type code and ZIdentityCategory into its type flags, sums the
 * accounts added under one identity, and answers the terms check. account() builds an AccountData
 * whose defaults each test overrides field by field. A group starts from one account, and
 * addAccount joins further accounts to it.
 */
package app.consumption

import cz.mitabex.innosvet.api.Response.AccountData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountGroupTest {

    private fun account(category: String = "2", pods: String = "1", terms: String? = "X", id: String = "100", registration: String? = null) =
        AccountData().apply {
            ZIdentityID = "7"; ZIdentityName = "jan novak"; ZIdentitySort = "1"; ZIdentityBirthdt = "1980-01-01"
            ZIdentityCategory = category; ZIdentityPODCount = pods; ZzTermCond = terms; AccountID = id; ZzRegistrationType = registration
        }

    @Test
    fun typeComesFromTheCodeUnlessTheCategoryMakesItTypeThree() {
        val customer = AccountGroup(account())
        // The default code yields a standard customer with none of the three type flags set.
        assertTrue(customer.isStandard && !customer.isTypeOne && !customer.isTypeTwo && !customer.isTypeThree)
        val local = AccountGroup(account(), 1)
        assertTrue(local.isStandard && local.isTypeOne)
        val other = AccountGroup(account(), 2)
        // Code 2 with category "2" is type two and not standard, but categories "1", "3" and "5"
        // turn code 2 into type three while staying standard.
        assertTrue(!other.isStandard && other.isTypeTwo)
        for (category in listOf("1", "3", "5")) {
            val business = AccountGroup(account(category), 2)
            assertTrue(business.isTypeThree && business.isStandard)
        }
        assertTrue(AccountGroup(account("3")).isCategoryFiveOrThree)
        assertFalse(AccountGroup(account("1")).isCategoryFiveOrThree)
    }

    @Test
    fun accountsOfOneIdentityAddUpInOneGroup() {
        val group = AccountGroup(account(pods = "2"))
        group.addAccount(account(pods = "3", id = "200", registration = "IWELK"))

        // ZIdentityPODCount strings are summed: 2 + 3 = 5.
        assertEquals(5, group.podCount)
        assertTrue(group.containsAccount("200"))
        // The added account's registration "IWELK" is enough for hasIweloAccount to return true.
        assertTrue(group.hasIweloAccount())
        // The initials take the first letter of each word of ZIdentityName, upper-cased.
        assertEquals("JN", group.initials)
    }

    @Test
    fun termsAreCheckedOnlyForUnflaggedStandardCustomers() {
        val group = AccountGroup(account(terms = "X"))
        group.addAccount(account(terms = null, id = "200"))
        // The group's first account has terms, so hasNoTermCond returns false even after a
        // term-less account is added. Setting flagged makes it true.
        assertFalse(group.hasNoTermCond())
        group.flagged = true
        assertTrue(group.hasNoTermCond())
        // Type codes 1 and 2 with null terms both answer true.
        assertTrue(AccountGroup(account(terms = null), 1).hasNoTermCond())
        assertTrue(AccountGroup(account(terms = null), 2).hasNoTermCond())
    }
}
