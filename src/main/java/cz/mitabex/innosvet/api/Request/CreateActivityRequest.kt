/*
 * Builds the body for creating an activity record. The constructor copies its arguments into an
 * inner Data object exposed as d. It adds an optional image as a file entry and fills a fixed list
 * of name/value parameters. Each Data gets a fresh random ExternalKey.
 */
package cz.mitabex.innosvet.api.Request

import java.util.UUID

class CreateActivityRequest(description: String?,
                            note: String?,
                            partner: String,
                            eicean: String,
                            image: String?,
                            process: String,

                            phone: String? = null) {
    /**
     * Inner class, so each Data is tied to its outer request; d holds the single instance built in
     * init.
     */
    inner class Data {
        var Description: String? = null
        var Note: String? = null
        var Partner: String? = null
        var Eicean: String? = null
        var Process: String? = null
        var PhoneNumber: String? = null
        var ExternalSystem: String? = "innosvet.cz"
        /**
         * A new random UUID for each Data, so two requests built from identical arguments still
         * carry different keys.
         */
        var ExternalKey: String = UUID.randomUUID().toString()
        var ZCreateActivityFilesSet: ArrayList<ActivityFile> = ArrayList()
        var ZCreateActivityParametersSet: ArrayList<Parameter> = ArrayList()
    }

    /**
     * Content holds the image exactly as passed in. The description, file name and MIME type are
     * the same for every file.
     */
    class ActivityFile(var Content: String) {
        var Description: String = "Srceenshot z aplikace"
        var Filename: String = "app_screenshot.png"
        var Mimetype: String = "image/png"
    }

    class Parameter(val Name: String, val Value: String)

    companion object {
        const val PROCES_CMB = "CMB"
        const val PROCES_CMB1 = "CMB1"
        const val PROCES_CMB2 = "CMB2"
        const val PROCES_CMB3 = "CMB3"
        const val PROCES_CMB4 = "CMB4"
        const val PROCES_CMB5 = "CMB5app"
        const val PROCES_CMBAPPZP = "CMBAPPZP"
        const val PROCES_CMBAPPEE = "CMBAPPEE"

        const val PROCES_IH = "IH"
        const val PROCES_NELFA = "NELFA"
    }

    val d: Data

    init {
        d = Data()
        d.Description = description
        d.Note = note
        d.Partner = partner
        d.Eicean = eicean
        // Process is always this fixed code. The process argument, for example PROCES_CMB1, only
        // goes into the processtype parameter.
        d.Process = "CMB_INNOSV"
        d.ZCreateActivityFilesSet = ArrayList()

        // A null image leaves the file set empty.
        if (image != null) {
            d.ZCreateActivityFilesSet.add(ActivityFile(image))
        }

        // These five parameters are always added, in this order; the three utm entries carry empty
        // values.
        d.ZCreateActivityParametersSet.add(Parameter("processtype", process))
        d.ZCreateActivityParametersSet.add(Parameter("url", "CMB innosvet"))
        d.ZCreateActivityParametersSet.add(Parameter("utm_source", ""))
        d.ZCreateActivityParametersSet.add(Parameter("utm_medium", ""))
        d.ZCreateActivityParametersSet.add(Parameter("utm_campaign", ""))

        // With a phone, it is stored both as PhoneNumber and as a sixth parameter. Without one,
        // PhoneNumber stays null.
        if (phone != null) {
            d.PhoneNumber = phone
            d.ZCreateActivityParametersSet.add(Parameter("PhoneNumber", phone))
        }
    }
}
