/*
 * Exercises the local SupplyPoint, Reading and UserData records directly through their static
 * queries under Robolectric. The helpers save a fresh UserData for each point and build timestamps
 * from a month, day and hour. This lets the tests check filtering by state, by contract, by owning
 * point and by calendar day.
 */
package cz.mitabex.innosvet.data

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    /**
     * month is 1-based here and shifted to Calendar's 0-based months. Minutes and seconds are
     * zeroed, but milliseconds keep the current value.
     */
    private fun day(month: Int, day: Int, hour: Int) =
        Calendar.getInstance().apply { set(2023, month - 1, day, hour, 0, 0) }.timeInMillis

    private fun point(contractId: String, state: Int = SupplyPoint.STATE_ACTIVE) =
        SupplyPoint(UserData().apply { save() }).apply { setContractId(contractId); setState(state); save() }

    @Test
    fun supplyPointsAreFoundByContractAndState() {
        point("C1")
        point("C2", SupplyPoint.STATE_IN_ACTIVATION)
        point("C3", SupplyPoint.STATE_INACTIVE)

        // getAllActiveForUser counts only STATE_ACTIVE. getVisiblePoints also takes points in
        // activation but leaves out inactive ones, while contains and listAll still see all three.
        assertEquals(listOf("C1"), SupplyPoint.getAllActiveForUser("C1").map { it.contractId })
        assertTrue(SupplyPoint.getAllActiveForUser("C2").isEmpty())
        assertTrue(SupplyPoint.contains("C3"))
        assertEquals(setOf("C1", "C2"), SupplyPoint.getVisiblePoints().map { it.contractId }.toSet())
        assertEquals(3, SupplyPoint.listAll(SupplyPoint::class.java).size)
    }

    @Test
    fun readingsBelongToTheirPointAndDay() {
        val point = point("C1")
        val other = point("C2")
        Reading(point).apply { date = day(3, 10, 8); value = 100f; save() }
        Reading(point).apply { date = day(2, 5, 8); value = 90f; save() }
        Reading(other).apply { date = day(3, 10, 8); value = 5f; save() }

        // getForDay matches by calendar day, so an 8:00 reading is found with a 20:00 timestamp of
        // the same day. A day without a reading gives an object whose id is null, not null itself.
        assertEquals(100f, Reading.getForDay(point, day(3, 10, 20)).value)
        assertNull(Reading.getForDay(point, day(3, 11, 8)).id)
        // Ordered oldest first (February before March), and the other point's reading on the same
        // day is excluded.
        assertEquals(listOf(90f, 100f), Reading.getForSupplyPoint(point).map { it.value })
        assertEquals(100f, Reading.getLastForSupplyPoint(point).value)

        Reading.deleteForSupplyPoint(point)
        assertTrue(Reading.getForSupplyPoint(point).isEmpty())
        // Deleting for one point leaves the other point's reading in place.
        assertEquals(1, Reading.getForSupplyPoint(other).size)
    }

    @Test
    fun onlyUsersWithPasswordAreActive() {
        UserData().apply { eicEan = "EAN1"; save() }
        UserData().apply { eicEan = "EAN2"; password = "c2VjcmV0"; save() }

        // Only a user with a stored password counts as active. getPrimaryUserData does not apply
        // that filter: here it returns the user without a password.
        assertEquals(listOf("EAN2"), UserData.getAllActive().map { it.eicEan })
        assertTrue(UserData.hasUserForEan("EAN2"))
        assertFalse(UserData.hasUserForEan("EAN1"))
        assertEquals("EAN1", UserData.getPrimaryUserData().eicEan)
    }
}
