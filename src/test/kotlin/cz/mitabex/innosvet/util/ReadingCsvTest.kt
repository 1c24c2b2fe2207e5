/*
 * Round-trips two readings of one supply point through the CSV export and then the CSV import into
 * a second point, checking the exact file text and the readings stored; the import reads the very
 * file the export wrote to the activity's external cache, so the export must run first.
 */
package cz.mitabex.innosvet.util

import android.app.Activity
import android.net.Uri
import android.os.Environment
import app.helpers.PdfShareHelper
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.data.SupplyPoint
import cz.mitabex.innosvet.data.UserData
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ReadingCsvTest {
    /**
     * Calendar months count from zero, hence month - 1; the milliseconds are left at the current
     * time's.
     */
    private fun day(month: Int, day: Int) = Calendar.getInstance().apply { set(2023, month - 1, day, 10, 0, 0) }.timeInMillis

    private fun point(name: String) = SupplyPoint(UserData().apply { save() }).apply { setName(name); save() }

    @Test
    fun exportedReadingsImportIntoAnotherPoint() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val source = point("Byt")
        Reading(source).apply { date = day(1, 10); value = 1200f; valueNT = 300f; save() }
        Reading(source).apply { date = day(2, 10); value = 1250.9f; save() }

        ReadingCsv(Contract(source, true), PdfShareHelper(activity)).exportReadingsCsv()
        val file = File(activity.externalCacheDir, "Odecty_Byt.csv")
        // The newest reading comes first and the NT value gets its own row; 1250.9 is written as
        // 1250, so the value is cut, not rounded.
        assertEquals(
            "Datum odectu;Typ odectu;Stav v kWh;Tarif\n10.02.2023;Z;1250;VT\n10.01.2023;Z;1200;VT\n10.01.2023;Z;300;NT\n",
            file.readText()
        )

        val target = point("Chata")
        val csv = ReadingCsv(Contract(target, true), PdfShareHelper(activity))
        val reader = Robolectric.buildActivity(Activity::class.java).get()
        csv.importCsv(Uri.fromFile(file), target, true, reader)
        assertTrue(Reading.getForSupplyPoint(target).isEmpty())

        csv.importCsv(Uri.fromFile(file), target, false, reader)
        // The NT row joins the VT row of the same day, and the cut 1250 comes back in place of
        // 1250.9.
        assertEquals(listOf(1200f to 300f, 1250f to 0f), Reading.getForSupplyPoint(target).map { it.value to it.valueNT })
    }
}
