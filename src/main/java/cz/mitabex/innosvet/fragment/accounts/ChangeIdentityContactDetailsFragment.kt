/*
 * Collects a request to change the holder's first name and surname. The user types the new names,
 * attaches at least one picked image, and ticks the required consent box before submitting. Text
 * watchers and checkbox taps all end in updateFormState, which enables the submit button. Picked
 * images live in the shared files list, which refreshFiles renders and the submit handler encodes.
 * On submit, the current full name is split into old-name parameters and a CreateActivityRequest
 * goes to the activity's view model; its observed status drives the progress indicator, navigation
 * to the confirmation screen, or error reporting.
 */
package cz.mitabex.innosvet.fragment.accounts

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.vansuita.pickimage.bean.PickResult
import com.vansuita.pickimage.bundle.PickSetup
import com.vansuita.pickimage.dialog.PickImageDialog
import com.vansuita.pickimage.listeners.IPickResult

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey

import app.helpers.setClickAction

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.fragment_change_identity_contacts.*
import kotlinx.android.synthetic.main.item_file.view.*
import kotlinx.android.synthetic.main.item_inline_contract.view.*

import app.viewmodel.AppViewModel
import app.viewmodel.ContractViewModel

class ChangeIdentityContactDetailsFragment : BaseViewModelFragment<ContractViewModel>() {
    /**
     * Picks in the order they were made. A successful pick appends here and a row's delete icon
     * removes its entry. At least one entry is required before submit is enabled, and every entry
     * is sent as an attachment.
     */
    val files = ArrayList<PickResult>()

    override fun getLayoutResId() : Int {
        return R.layout.fragment_change_identity_contacts
    }

    /**
     * Read from navigationHost on every access, so it may be null; every use below goes through a
     * safe call.
     */
    private val appViewModel: AppViewModel?
        get() = navigationHost;

    override fun getTitleResId() : Int
    {
        return R.string.page_changeContactDetails_title
    }

    /**
     * Every listener set up here ends in updateFormState, so the button state is recomputed after
     * any edit, toggle or file change.
     */
    override fun initViews() {
        etName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateFormState()
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        })

        etSureName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateFormState()
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        })

        txt_op_info.setClickAction {
            showMessage(getString(R.string.op_info))
        }

        btn_files.setClickAction {
            PickImageDialog.build(PickSetup().setTitle("Vybrat").setCameraButtonText("Vyfotit").setGalleryButtonText("Z galerie").setCancelText("Storno"))
                .setOnPickResult(object : IPickResult {
                    override fun onPickResult(pickResult: PickResult?) {
                        // A null result or one carrying an error is dropped, so only usable picks
                        // reach the list and its rows.
                        if (pickResult != null && pickResult.error === null) {
                            files.add(pickResult)
                            refreshFiles()
                        }
                    }
                }).show(activity)

            mainActivity?.skipResumeCheck = true
        }

        // The icon and its label beside it toggle the same selection. This optional box only feeds
        // CHANGE_IACCOUNT and the confirmation bundle.
        imgCheck1.setClickAction {
            imgCheck1.isSelected = !imgCheck1.isSelected
            updateFormState()
        }

        txt_op_check.setClickAction {
            imgCheck1.isSelected = !imgCheck1.isSelected
            updateFormState()
        }

        // The icon and its label toggle the second box, which must be selected for submit to be
        // enabled.
        imgCheck2.setClickAction {
            imgCheck2.isSelected = !imgCheck2.isSelected
            updateFormState()
        }

        txt_accept_GDPR.setClickAction {
            imgCheck2.isSelected = !imgCheck2.isSelected
            updateFormState()
        }

        btnNext.setClickAction {

            // Nothing is built or sent when mainActivity is null.
            mainActivity?.let { activity ->

                val contractId = appViewModel?.commodityContract?.contractId
                val partnerId = appViewModel?.commodityContract?.PARTNER_ID
                // placeholder EAN when none is cached for the contract
                val ean = if (activity.eans.containsKey(contractId)) activity.eans.get(contractId)!! else "111111111111111111"

                val fullname = txtName.text.toString()
                val newName = etName.text.toString()
                val newSurename = etSureName.text.toString()
                val description = "Požadavek na změnu příjmení z $fullname na $newName $newSurename"
                // Sent as the CHANGE_IACCOUNT value: "X" when the first box is ticked, an empty
                // string otherwise.
                val change = if (imgCheck1.isSelected) "X" else ""

                // A missing partner id is sent as an empty string rather than null.
                val request = CreateActivityRequest("Změna jména a příjmení - Android", description, partnerId ?: "", ean, null, "LNAME", null)
                request.d.Process = "LNAME"

                for (file in files) {
                    // Each picked bitmap is sent inline as Base64 PNG text, one ActivityFile per
                    // pick.
                    val base64file = encodeBitmap(file.bitmap)
                    val activityFile = CreateActivityRequest.ActivityFile(base64file)
                    activityFile.Description = "Příloha OP"
                    // A null last segment leaves the filename empty. Colons are stripped, so a
                    // segment "a:b" becomes "ab".
                    activityFile.Filename = file.uri.lastPathSegment?.replace(":", "").orEmpty()
                    request.d.ZCreateActivityFilesSet.add(activityFile);
                }

                // The old first name is the text before the first space and the old surname the
                // text after the last space. "Jan Karel Novak" gives "Jan" and "Novak", dropping
                // the middle word. A name with no space gives the whole string for both.
                val surnameOld = fullname.substringAfterLast(" ")
                val nameOld = fullname.substringBefore(" ");
                // Clearing first ensures the request carries exactly these five parameters,
                // whatever the constructor put there.
                request.d.ZCreateActivityParametersSet.clear()
                request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("FNAME_old", nameOld));
                request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("LNAME_old", surnameOld));
                request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("FNAME_new", newName));
                request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("LNAME_new", newSurename));
                request.d.ZCreateActivityParametersSet.add(CreateActivityRequest.Parameter("CHANGE_IACCOUNT", change));

                val subscribeObject = activity.viewModel.submitActivity(request);
                // Bound to viewLifecycleOwner, so status updates stop once the view is destroyed.
                subscribeObject?.observe(viewLifecycleOwner, Observer
                {

                    if (it.isLoading) {
                        showProgress()
                    } else if (it.isSuccess) {
                        hideProgress()

                        // The confirmation screen receives the first-box choice plus the old and
                        // new names, each rebuilt as "first last".
                        openFragmentTransition(
                            ConfirmContactsChangedFragment(), bundleOf(
                                ParamKey.CONTRACT.name to true,
                                ParamKey.ITEM.name to imgCheck1.isSelected,
                                ParamKey.VALUE.name to (nameOld + " " + surnameOld),
                                ParamKey.CHANGE.name to (newName + " " + newSurename)
                            ), false, btnNext
                        )

                    } else if (it.isError) {
                        hideProgress()
                        reportError(it.exception)
                    }
                })
            }
        }
    }

    override fun initViewModelState() {

        // On each emitted identity, shows its name and appends one row per commodity contract,
        // sorted by viewType, into ll_contracts.
        appViewModel?.selectedIdentity?.observe(viewLifecycleOwner) { item ->
            txtName.text = item.identityName

            val sortedList = appViewModel?.contracts?.sortedBy { it.viewType };
            val contracts = sortedList.orEmpty().filter { it.isCommodity() }
            for (contract in contracts) {
                val subView = layoutInflater.inflate(R.layout.item_inline_contract, ll_content, false);

                if (contract.isCommodity()) {

                    // Electricity contracts get the lightning icon tinted violet; other
                    // commodities get the flame tinted blue. The tint is also applied to the
                    // contract name text.
                    if (contract.isEl()) {
                        subView.imgIcon.setImageResource(R.drawable.ic_mitabex_picto_lightning);
                        subView.imgIcon.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.violetLight));
                        subView.txt_contract_name.setTextColor(resources.getColor(R.color.violetLight));
                    } else {
                        subView.imgIcon.setImageResource(R.drawable.ic_flame);
                        subView.imgIcon.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.blueLight));
                        subView.txt_contract_name.setTextColor(resources.getColor(R.color.blueLight));
                    }
                } else {
                    subView.imgIcon.setImageResource(R.drawable.ic_nocomodity);
                }
                subView.txt_contract_address.text = contract.ADDRESS;
                subView.txt_contract_name.text = contract.getTitle();
                ll_contracts.addView(subView);
            }
        }
    }

    override fun createViewModel() : ContractViewModel {
        return ContractViewModel()
    }

    /**
     * Looks up the views by id on every call, so it needs the fragment's view to exist. It is
     * first called from onViewCreated.
     */
    private fun updateFormState() {
        val imgCheck2 = requireView().findViewById<ImageView>(R.id.imgCheck2)
        val button = requireView().findViewById<Button>(R.id.btnNext)
        val etName = requireView().findViewById<EditText>(R.id.etName)
        val etSureName = requireView().findViewById<EditText>(R.id.etSureName)

        // Submit is enabled only with the consent box ticked, both names at least two characters
        // long, and one or more files. For example, "Jo", "Li" and one file enables it, but "J"
        // keeps it grey.
        if (imgCheck2.isSelected && etName.text.length > 1 && etSureName.text.length > 1 && files.size > 0 ) {
            button.isEnabled = true
            button.setBackgroundColor(resources.getColor(R.color.colorAccent))
        } else {
            button.isEnabled = false
            button.setBackgroundColor(resources.getColor(R.color.colorGrey))
        }

        // Both check icons are redrawn from their selection state, showing the tick when selected
        // and no image otherwise.
        val img_check1 = requireView().findViewById<ImageView>(R.id.imgCheck1)
        if (img_check1.isSelected) {
            img_check1.setImageResource(R.drawable.ic_check)
        } else {
            img_check1.setImageDrawable(null)
        }

        if (imgCheck2.isSelected) {
            imgCheck2.setImageResource(R.drawable.ic_check)
        } else {
            imgCheck2.setImageDrawable(null)
        }
    }

    private fun refreshFiles() {

        // Rows are rebuilt from scratch each time, so the list always matches files after an add
        // or delete.
        ll_files.removeAllViews();
        for (file in files) {
            val subview = layoutInflater.inflate(R.layout.item_file, null);
            // The tag links the row to its own pick, so its delete icon removes that pick and then
            // rebuilds the list.
            subview.tag = file;

            subview.img_delete.setClickAction {
                files.remove(subview.tag as PickResult)
                refreshFiles()
            }

            subview.txtFileName.text = file.uri.lastPathSegment;
            ll_files.addView(subview);
        }

        // Recomputes the button, since adding or removing a file can cross the "at least one file"
        // threshold.
        updateFormState()
    }

    fun encodeBitmap(bmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 90 does not reduce the image.
        bmap.compress(Bitmap.CompressFormat.PNG, 90, baos)
        // Base64.DEFAULT inserts line breaks into the output string.
        val encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        return encodedImage
    }

    private fun startCameraCapture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // Uses request code 1. With no camera app installed, the ActivityNotFoundException is
            // caught and nothing happens.
            startActivityForResult(takePictureIntent, 1);
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun requestCameraPermission(fragment: Fragment) {
        fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
    }

    fun hasCameraPermission(): Boolean {
        // Force-unwraps activity, so this must only run while the fragment is attached.
        val permission = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA);
        return (permission == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Ignores the request code and the granted results. It rechecks the live permission and either
     * starts the capture or asks again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (hasCameraPermission()) {
            startCameraCapture();
        } else {
            requestCameraPermission(this)
        }
    }

    /**
     * Switches the window back to ADJUST_RESIZE, undoing the ADJUST_PAN set in onViewCreated.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideProgress();
        activity?.apply {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);


        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        activity?.apply {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // Wraps the phrase "pokračujte na" in an HTML link; if the phrase is absent the text is
        // left as it is. LinkMovementMethod below makes the link tappable.
        val text = txtInfo.text.toString().replace("pokračujte na",  "pokračujte na <a href=\"https://www.transfer-portal.example\">přepis energií.</a>");
        txtInfo.text = Html.fromHtml(text);
        txtInfo.movementMethod = LinkMovementMethod.getInstance();

        // Sets the initial button and check icons; with empty fields and no files the button
        // starts disabled and grey.
        updateFormState();
    }
}
