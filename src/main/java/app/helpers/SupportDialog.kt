/*
 * Lets the user send a support report with a screenshot. The screenshot is taken from the passed
 * view's root when the object is constructed, so it shows the screen before any support dialog
 * appears. showReportDialog collects a message, and its OK button calls sendReport. sendReport
 * builds a note from device data, the errors held by ErrorLogger and the message, then submits it
 * through the activity's view model. A success dialog or an error is shown when the observed
 * result settles.
 */
package app.helpers

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.UploadTokenResponse
import repository.Resource
import java.io.ByteArrayOutputStream

class SupportDialog(view: View, val activity: MainActivity) {

    val screenshot: String

    init {
        screenshot = captureScreenshot(view)
    }

    fun captureScreenshot(view: View): String {
        val scrView = view.rootView

        // The drawing cache has to be enabled to read drawingCache. The bitmap is copied before
        // the cache is disabled, so the encoded image does not depend on the cached one.
        scrView.isDrawingCacheEnabled = true

        val bm = Bitmap.createBitmap(scrView.drawingCache)

        scrView.isDrawingCacheEnabled = false

        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)

        // Base64.DEFAULT wraps the output in lines.
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
    }

    private fun showSentDialog() {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_support_sent, null)

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(dialogView)

        val dialog = dialogBuilder.create()

        // Only the cancel button is wired, and it just closes the confirmation.
        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener(DialogDismissListener(dialog))

        dialog.show()
    }

    fun sendReport(message: String, imageBase64: String, palId: String?, clientId: String?) {
        // The progress indicator is hidden only on success or error; other resource states leave
        // it visible.
        activity.showProgress()

        var activityMessage = "Technická data:\nZařízení:"
        activityMessage += " android verze: " + Build.VERSION.RELEASE
        activityMessage += " (api " + Build.VERSION.SDK_INT + ")"
        activityMessage += ", model: " + Build.DEVICE + " " + Build.MODEL + " ("+ Build.PRODUCT +")\n\n"

        activityMessage += "Chybové hlášky:\n"
        // Every logged error is appended, each followed by a blank line.
        if (!ErrorLogger.errorLog.isEmpty()) {
            for (error in ErrorLogger.errorLog)
                activityMessage += "$error\n\n"
        } else {
            activityMessage += "žádné zaznamenané chyby\n\n"
        }

        activityMessage += "Zpráva od zákazníka:\n$message"

        // This fixed value is sent whenever clientId is null or has no entry in eans.
        var clientFiEid = "111111111111111111"
        if (clientId != null) {
            // clientId picks the EAN from the activity's eans map when an entry exists.
            if (activity.eans.containsKey(clientId)) {
                clientFiEid = activity.eans[clientId]!!
            }
        }

        val request = CreateActivityRequest(
            description = "Zpráva z aplikace pro android",
            note = activityMessage,
            partner = palId ?: "",
            eicean = clientFiEid,
            image = imageBase64,
            process = "IH"

        )

        // The observer is bound to the activity's lifecycle, and each call registers a new one.
        activity.viewModel.submitActivity(request).observe(
            activity,
            Observer<Resource<UploadTokenResponse?>> { r ->
                when {
                    r.isSuccess -> {
                        activity.hideProgress()
                        showSentDialog()
                    }
                    r.isError -> {
                        activity.hideProgress()
                        activity.showError(r.exception)
                    }
                    else -> {
                    }
                }
            }
        )
    }

    fun showReportDialog(currentContract: Contract?){
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_support, null)

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(dialogView)

        val dialog = dialogBuilder.create()

        val editText = dialogView.findViewById<EditText>(R.id.etNote)

        dialogView.findViewById<View>(R.id.btnOk).setOnClickListener {
            // The dialog is closed before the report is sent, and the analytics event is logged
            // after the send has started.
            dialog.cancel()

            val message = editText.text.toString()

            // PARTNER_ID is sent as partner, while contractId is only used as the key into
            // eans.
            sendReport(message, screenshot, currentContract?.PARTNER_ID, currentContract?.contractId)

            activity.analytics.logEvent("Button.FastHelpSubmit")
        }

        // Cancel closes the dialog without sending anything and logs a separate event.
        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.cancel()

            activity.analytics.logEvent("Button.FastHelpCancel")
        }

        dialog.show()

    }
}
