/*
 * Handles the reply to a profile update request for MyProfileActivity. Both callbacks make the
 * save button clickable again. On success it clears the three password fields, copies the
 * submitted first name, last name and email into activity.user, and shows a toast. Otherwise it
 * shows the server's "message" in an error dialog.
 */
package com.velderen.activity

import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.button.MaterialButton
import com.velderen.R
import com.velderen.api.OnApiResponse
import com.velderen.utils.LabelUtils
import com.velderen.utils.Utils
import org.json.JSONObject

class ProfileUpdateResponseListener(
    private val activity: MyProfileActivity,
    private val firstName: String,
    private val lastName: String,
    private val email: String
) : OnApiResponse {

    override fun onSuccess(response: String) {
        // The button is enabled again before parsing, so a malformed reply still leaves the button
        // usable.
        activity.findViewById<MaterialButton>(R.id.tvSaveChanges).isClickable = true
        val jsonObject = JSONObject(response)
        // getBoolean throws JSONException if "success" is absent or not a boolean.
        val success = jsonObject.getBoolean("success")
        if (success) {
            activity.findViewById<AppCompatEditText>(R.id.edtCurrentPassword).setText("")
            activity.findViewById<AppCompatEditText>(R.id.edtNewPassword).setText("")
            activity.findViewById<AppCompatEditText>(R.id.edtConfirmPassword).setText("")

            // The values stored are the ones given to the constructor, not values read from the
            // reply; the !! throws if the activity has no user.
            activity.user!!.setFirstname(firstName)
            activity.user!!.setLastname(lastName)
            activity.user!!.setEmail(email)

            Toast.makeText(
                activity,
                LabelUtils.getLabel(activity, "profile_updated_successfully"),
                Toast.LENGTH_LONG
            ).show()

        } else {
            val message = jsonObject.getString("message")
            Utils.showErrorDialog(activity, message)
        }
    }

    override fun onFailed(response: String) {
        activity.findViewById<MaterialButton>(R.id.tvSaveChanges).isClickable = true
        // The failure body must also be a JSON object with a "message" string, or parsing throws.
        val jsonObject = JSONObject(response)
        val message = jsonObject.getString("message")
        Utils.showErrorDialog(activity, message)
    }
}
