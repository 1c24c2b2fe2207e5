/*
 * Turns meter readings into semicolon-separated CSV text and reads such text back into stored
 * readings. Both export methods sort their rows newest first, write a header and one or more rows
 * per reading, and pass the text to the PdfShareHelper under a file name built from the contract's
 * title. The contract also decides the unit named in the header and whether the tariff column
 * shows "-" for gas. importCsv reads the same column layout (date, type, value, tariff) back into
 * Reading objects for a supply point.
 */
package cz.mitabex.innosvet.util

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import app.helpers.DateUtils2
import app.helpers.PdfShareHelper
import app.helpers.ValueFormatter
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.SensorMixSet
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.data.SupplyPoint
import java.io.BufferedReader
import java.io.InputStreamReader

// SensorMixSet and Contract give these in upper case and as functions.
private var SensorMixSet.verbr: String? get() = VERBR; set(value) { VERBR = value }
private val SensorMixSet.abltyp get() = ABLTYP
private var SensorMixSet.zwart: String? get() = ZWART; set(value) { ZWART = value }
private val SensorMixSet.zwstand get() = ZWSTAND
private val SensorMixSet.datum get() = DATUM
private val Contract.isGas get() = isGas()
private val Contract.title get() = getTitle()

/**
 * The contract supplies units, sensor state and the file name, and fileSaver receives the finished
 * text.
 */
class ReadingCsv(private val contract: Contract, private val fileSaver: PdfShareHelper) {

    // When the contract's sensor is active, this writes five columns including daily consumption,
    // and otherwise four. Both branches turn the type letters D, S and Z into words and leave any
    // other value as it is. SENZOR_ACTIVE must be non-null, or this throws.
    fun exportSensorCsv(allReadings: List<SensorMixSet>) {
        var abltyp: String?
        val csv = StringBuilder()
        // This sorts newest first, because SensorMixSetDateComparator compares the second
        // argument's datum to the first's.
        val sorted = allReadings.sortedWith(SensorMixSetDateComparator())

        if (contract.SENZOR_ACTIVE!!) {
            // This header always names m3, while the other branch picks m3 or kWh by contract
            // type.
            csv.append(String.format("%s;%s;%s;%s;%s\n", "Datum odectu", "Typ odectu", "Stav v m3", "Tarif", "Denni spotreba"))

            for (sensorMixSet in sorted) {
                if (TextUtils.isEmpty(sensorMixSet.verbr))
                    // This writes back into the passed object, so callers see verbr as "0" after
                    // the export.
                    sensorMixSet.verbr = "0"

                abltyp = sensorMixSet.abltyp
                if ("D" == sensorMixSet.abltyp) {
                    abltyp = "distribucni"
                } else if ("S" == sensorMixSet.abltyp) {
                    abltyp = "senzor"
                } else if ("Z" == sensorMixSet.abltyp) {
                    abltyp = "samoodecet"
                }

                if (contract.isGas) {
                    // This also changes the passed object, so for gas contracts every row shows
                    // "-" in the tariff column.
                    sensorMixSet.zwart = "-"
                }

                csv.append(String.format("%s;%s;%s;%s;%s\n",
                        ValueFormatter.formatDotDate(sensorMixSet.timeStampValue),
                        abltyp,
                        sensorMixSet.zwstand,
                        sensorMixSet.zwart,
                        sensorMixSet.verbr))
            }
        } else {
            csv.append(String.format("%s;%s;%s;%s\n", "Datum odectu", "Typ odectu", "Stav v " + if (contract.isGas) "m3" else "kWh", "Tarif"))

            for (sensorMixSet in sorted) {
                abltyp = sensorMixSet.abltyp
                if ("D" == sensorMixSet.abltyp) {
                    abltyp = "distribucni"
                } else if ("S" == sensorMixSet.abltyp) {
                    abltyp = "senzor"
                } else if ("Z" == sensorMixSet.abltyp) {
                    abltyp = "samoodecet"
                }

                if (contract.isGas) {
                    sensorMixSet.zwart = "-"
                }

                csv.append(String.format("%s;%s;%s;%s\n",
                        ValueFormatter.formatDotDate(sensorMixSet.timeStampValue),
                        abltyp,
                        sensorMixSet.zwstand,
                        sensorMixSet.zwart))
            }
        }

        fileSaver.shareTextFile("Odecty_" + contract.title + ".csv", csv.toString())
    }

    // Each stored reading gives a VT row, or "-" for gas, and a second NT row only when valueNT is
    // above zero. Values are truncated, so 123.9 is written as 123.
    fun exportReadingsCsv() {
        val csv = StringBuilder()
        val allReadings = Reading.getForSupplyPoint(contract.localSupplyPoint).sortedWith(ReadingDateComparator())

        // Inserting at index 0 into the empty builder puts the header first, the same as
        // appending.
        csv.insert(0, String.format("%s;%s;%s;%s\n", "Datum odectu", "Typ odectu", "Stav v " + if (contract.isGas) "m3" else "kWh", "Tarif"))

        for (reading in allReadings) {
            csv.append(String.format("%s;%s;%s;%s\n",
                    ValueFormatter.formatDotDate(reading.date),
                    "Z",
                    reading.value.toInt(),
                    if (contract.isGas) "-" else "VT",
                    ""))

            if (reading.valueNT > 0) {
                csv.append(String.format("%s;%s;%s;%s\n",
                        ValueFormatter.formatDotDate(reading.date),
                        "Z",
                        reading.valueNT.toInt(),
                        "NT",
                        ""))
            }
        }

        fileSaver.shareTextFile("Odecty_" + contract.title + ".csv", csv.toString())
    }

    // After skipping the header line, each row updates the reading that Reading.getForDay returns
    // for its parsed day. With dryRun set, rows are parsed but nothing is saved. A stream with no
    // data lines imports nothing.
    fun importCsv(uri: Uri, supplyPoint: SupplyPoint, dryRun: Boolean, context: Activity) {
        val bufferedReader = BufferedReader(InputStreamReader(context.contentResolver.openInputStream(uri)))
        val stringList: MutableList<String>
        // the first line is the header
        var line: String? = bufferedReader.readLine()

        stringList = mutableListOf()
        do {
            line = bufferedReader.readLine() ?: break
            // Adding at index 0 reverses the file, so the last data line is processed first.
            stringList.add(0, line)
        } while (true)

        for (str in stringList) {
            // Columns follow the export layout: 0 is the date, 2 the value and 3 the tariff.
            // Column 1 is not read.
            val row = str.split(";").toTypedArray()
            val timestamp = DateUtils2.parseDottedDate(row[0]).timeInMillis
            val reading = Reading.getForDay(supplyPoint, timestamp)

            // VT and "-" rows fill value, and any other tariff, such as NT, fills valueNT.
            if (row[3] == "VT" || row[3] == "-") {
                reading.value = parseDecimal(row[2])
            } else {
                reading.valueNT = parseDecimal(row[2])
            }

            reading.date = timestamp

            if (!dryRun)
                reading.save()
        }
    }

    fun parseDecimal(value: String) : Float {
        // Removes no-break spaces and turns a decimal comma into a dot, so 1 234,5 written with a
        // no-break space becomes 1234.5.
        return value.replace("\u00A0", "").replace(",", ".").toFloat()
    }

    private class ReadingDateComparator : Comparator<Reading> {
        override fun compare(o1: Reading, o2: Reading): Int {
            // The swapped arguments give descending dates: for dates 9 and 5, the reading dated 9
            // comes first.
            return compareValues(o2.date, o1.date)
        }
    }

    private class SensorMixSetDateComparator : Comparator<SensorMixSet> {
        override fun compare(o1: SensorMixSet, o2: SensorMixSet): Int {
            return compareValues(o2.datum, o1.datum)
        }
    }

    companion object
}
