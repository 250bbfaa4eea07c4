/*
 * Handles the forgot-password API reply for a CreateAccountFragment by showing the JSON "message"
 * field in an error dialog. On success it first dismisses the dialog held in the shared
 * AtomicReference, which must be non-null by then. On failure it leaves that dialog open.
 */
package com.velderen.fragments

import androidx.appcompat.app.AlertDialog
import com.velderen.api.OnApiResponse
import com.velderen.utils.Utils
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class ForgotPasswordResponseListener(
    private val alertDialog: AtomicReference<AlertDialog?>,
    private val fragment: CreateAccountFragment
) : OnApiResponse {

    override fun onSuccess(response: String) {
        alertDialog.get()!!.dismiss()
        val json = JSONObject(response)
        Utils.showErrorDialog(fragment.activity, json.getString("message"))
    }

    override fun onFailed(response: String) {
        val json = JSONObject(response)
        Utils.showErrorDialog(fragment.activity, json.getString("message"))
    }
}
