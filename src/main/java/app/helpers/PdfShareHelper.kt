/*
 * Writes PDFs and text into the app's external cache directory and hands them to other apps as
 * FileProvider content URIs. openPdfFromBase64 decodes an inline payload, downloadAndOpenPdf
 * streams a network body through copyStreamToFile, and shareTextFile writes UTF-8 text. Each then
 * starts an activity: a viewer for PDFs, a chooser for text. All three return silently when
 * external storage is not mounted, and the PDF paths report failures through the activity's
 * showError. The permission helpers share REQUEST_CODE, so a result from requestStoragePermission
 * can be matched in handlePermissionResult.
 */
package app.helpers

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID
import okhttp3.ResponseBody

class PdfShareHelper(private val activity: MainActivity) {
    private val REQUEST_CODE = 1

    fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Only the first grant result is checked; this is WRITE_EXTERNAL_STORAGE, because
        // requestStoragePermission lists it first. An empty array, as for a cancelled request,
        // counts as denied.
        return requestCode == REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

    fun requestStoragePermission(fragment: Fragment) {
        // Requested through the fragment, so the result arrives in that fragment's
        // onRequestPermissionsResult.
        fragment.requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), REQUEST_CODE
        )
    }

    fun openPdfFromBase64(fileName: String?, base64Data: String) {
        // If external storage is not currently mounted return.
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) return

        var fileName = fileName
        // Without a name, a random UUID keeps files apart. A given name overwrites any earlier
        // file of that name, because FileOutputStream truncates it.
        if (fileName == null) {
            fileName = UUID.randomUUID().toString() + ".pdf"
        }
        val file = File(activity.externalCacheDir, fileName)
        if (!file.parentFile.exists()) {
            // mkdir creates only the last directory level, not missing parents.
            file.parentFile.mkdir()
        }
        try {
            file.createNewFile()
            val fos = FileOutputStream(file)
            // Base64.DEFAULT tolerates line breaks. Malformed input throws
            // IllegalArgumentException, which the generic catch below reports.
            fos.write(Base64.decode(base64Data, Base64.DEFAULT))
            fos.flush()
            fos.close()
            // The authority must match a declared FileProvider whose paths cover the cache
            // directory; otherwise getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(
                activity, activity.getString(R.string.config_file_provider_authority), file
            )
            val intent = Intent().apply {
                setAction(Intent.ACTION_VIEW)
                // Lets the receiving viewer read the content URI for as long as its activity runs.
                setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(uri, "application/pdf")
            }

            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            activity.showError(ex)
        } catch (ex: Exception) {
            activity.showError(ex)
        }
    }

    fun downloadAndOpenPdf(pdfData: ResponseBody) {
        // If external storage is not currently mounted return.
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) return

        // Always a fresh name, so repeated downloads never overwrite each other.
        val fileName = UUID.randomUUID().toString() + ".pdf"
        val file = File(activity.externalCacheDir, fileName)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdir()
        }
        try {
            file.createNewFile()
            // A download that breaks off is reported like any other connection failure.
            if (!copyStreamToFile(file, pdfData)) throw IOException("PDF download broke off")
            val uri = FileProvider.getUriForFile(
                activity, activity.getString(R.string.config_file_provider_authority), file
            )
            val intent = Intent().apply {
                setAction(Intent.ACTION_VIEW)
                setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(uri, "application/pdf")
            }

            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            activity.showError(ex)
        } catch (ex: Exception) {
            activity.showError(ex)
        }
    }

    /**
     * Copies the body in 4096-byte chunks. It returns true only when the stream reached its end;
     * an IOException part-way returns false and leaves a partial file. The finally block closes
     * both streams on every path.
     */
    private fun copyStreamToFile(file: File, pdfData: ResponseBody): Boolean {
        var socketInput: InputStream? = null
        var fileOutput: OutputStream? = null
        try {
            val buffer = ByteArray(4096)
            var downloadedSize: Long = 0
            val totalSize = pdfData.contentLength()

            socketInput = pdfData.byteStream()
            fileOutput = FileOutputStream(file)

            var bytesRead = 0
            // read returns -1 only at end of stream. Otherwise just bytesRead bytes of the buffer
            // are valid and written.
            while ((socketInput.read(buffer).also { bytesRead = it }) != -1) {
                fileOutput.write(buffer, 0, bytesRead)
                downloadedSize += bytesRead.toLong()
                StringBuilder().append("file download: ").append(downloadedSize).append(" of ").append(totalSize)
            }
            fileOutput.flush()
            socketInput.close()
            fileOutput.close()
            return true
        } catch (e: IOException) {
            // Failed to copy stream to file.
        } finally {
            try {
                socketInput?.close()
                fileOutput?.close()
            } catch (ex: IOException) {
                // Close quietly.
            }
        }
        return false
    }

    /**
     * fileName is used as given, so sharing again under the same name replaces the earlier file.
     */
    fun shareTextFile(fileName: String, content: String) {
        // If external storage is not currently mounted return.
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) return

        val file = File(activity.externalCacheDir, fileName)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdir()
        }
        try {
            file.createNewFile()
            val fos = FileOutputStream(file)
            // UTF-8 is named explicitly, so the bytes do not depend on the platform default
            // charset.
            fos.write(content.toByteArray(Charset.forName("utf-8")))
            fos.flush()
            fos.close()
            val uri = FileProvider.getUriForFile(
                activity, activity.getString(R.string.config_file_provider_authority), file
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                setType("text/*")
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            // The file name serves as the chooser's title.
            activity.startActivity(Intent.createChooser(shareIntent, file.name))
        } catch (ex: Exception) {
        }
    }

}
