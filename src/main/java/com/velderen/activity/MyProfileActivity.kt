/*
 * Shows and edits the signed-in user's account. Labels come from LabelUtils, the profile is
 * fetched from the server when the screen opens, and edits are checked on the device before
 * ApiCall.updateProfile is sent. onCreate runs setLabel, setClicks and getProfile in that order. A
 * successful profile fetch then starts getBookingAPI, which fills subscriptionInfo, and that
 * shared field decides the delete path: with a subscription loaded, the Stripe subscription is
 * cancelled first, and otherwise deletion runs at once. A completed deletion wipes Realm, signs
 * out of Google, clears preferences and restarts at LoginRegistrationActivity as a new task.
 */
package com.velderen.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.velderen.R
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.model.SubscriptionInfo
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.Utils

import io.realm.Realm

import org.json.JSONObject

class MyProfileActivity : AppCompatActivity() {

    /**
     * Stays null until getBookingAPI parses a successful booking response. That call starts only
     * after a successful profile fetch, so a delete confirmed before both replies arrive takes the
     * direct-delete path.
     */
    private var subscriptionInfo: SubscriptionInfo? = null
    /**
     * Read once when the activity object is constructed, which is before onCreate calls
     * PrefUtils.initPreference. setLabel and the upgrade click read this snapshot, while
     * getProfile writes fresh names into it and stores it back.
     */
    val user = PrefUtils.getUserInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Runs after the toolbar setup and before setLabel, setClicks and getProfile, which all
        // read preferences through PrefUtils.
        PrefUtils.initPreference(this)


        setLabel()
        setClicks()
        getProfile()

    }

    @SuppressLint("SetTextI18n")
    private fun setLabel() {
        (findViewById<View>(R.id.txt_title) as AppCompatTextView).text = LabelUtils.getLabel(this, "my_account")
        (findViewById<View>(R.id.edtFirstName) as AppCompatEditText).hint = LabelUtils.getLabel(this, "first_name")
        (findViewById<View>(R.id.edtLastName) as AppCompatEditText).hint = LabelUtils.getLabel(this, "last_name")
        (findViewById<View>(R.id.edtEmailName) as AppCompatEditText).hint = LabelUtils.getLabel(this, "email_address")
        (findViewById<View>(R.id.lblChangePassword) as AppCompatTextView).text = LabelUtils.getLabel(this, "change_password")
        (findViewById<View>(R.id.lblChangePasswordDes) as AppCompatTextView).text = LabelUtils.getLabel(this, "note_leave_the_password_field_blank")
        (findViewById<View>(R.id.edtCurrentPassword) as AppCompatEditText).hint = LabelUtils.getLabel(this, "current_password")
        (findViewById<View>(R.id.edtNewPassword) as AppCompatEditText).hint = LabelUtils.getLabel(this, "new_password")
        (findViewById<View>(R.id.edtConfirmPassword) as AppCompatEditText).hint = LabelUtils.getLabel(this, "confirm_new_password")
        (findViewById<View>(R.id.tvSaveChanges) as MaterialButton).text = LabelUtils.getLabel(this, "save_changes")
        (findViewById<View>(R.id.tvupgrade) as MaterialButton).text = LabelUtils.getLabel(this, "upgrade_to_premium")
        (findViewById<View>(R.id.txt_version_name) as AppCompatTextView).text =
        "v${Utils.getVersionName(this@MyProfileActivity)}"

        // PREF_BASIC forces the upgrade label. Otherwise the first matching flag wins: free_user 0
        // with paiduser 1 shows my_subscription, while free_user 0, paiduser 0 and istrialuser 1
        // falls through to the last branch and shows upgrade_to_premium. A null user matches no
        // branch and keeps the label set above.
        if (PrefUtils.getBoolean("PREF_BASIC")) {

            (findViewById<View>(R.id.tvupgrade) as MaterialButton).text = LabelUtils.getLabel(this, "upgrade_to_premium")

        } else {

            if (user?.free_user==1) {

                (findViewById<View>(R.id.tvupgrade) as MaterialButton).text = LabelUtils.getLabel(this, "my_subscription")
            }
            else if (user?.paiduser==1) {

                (findViewById<View>(R.id.tvupgrade) as MaterialButton).text = LabelUtils.getLabel(this, "my_subscription")
            }
            else if (user?.istrialuser == 0) {

                (findViewById<View>(R.id.tvupgrade) as MaterialButton).text = LabelUtils.getLabel(this, "upgrade_to_premium")

            }else if(user?.paiduser==0){

                (findViewById<View>(R.id.tvupgrade) as MaterialButton).text = LabelUtils.getLabel(this, "upgrade_to_premium")
            }
        }

        (findViewById<View>(R.id.btnDeleteAccount) as MaterialButton).text = LabelUtils.getLabel(this, "delete_account")

        // Checks the stored user afresh rather than the user field, and hides account deletion
        // when no user info is saved.
        if (PrefUtils.getUserInfo() == null) (findViewById<View>(R.id.btnDeleteAccount) as MaterialButton).visibility = View.GONE
        else (findViewById<View>(R.id.btnDeleteAccount) as MaterialButton).visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun setClicks() {
        (findViewById<View>(R.id.img_back) as AppCompatImageView).setOnClickListener { onBackPressed() }

        (findViewById<View>(R.id.tvupgrade) as MaterialButton).setOnClickListener {

            Log.d("MyProfileActivity", "UserDetails: ${user?.free_user} ${user?.paiduser}")

            // A free or paid user goes to plan details. Otherwise, if either flag is 0 and
            // istrialuser is 0 or 1, the guidelines screen opens. Any other combination, including
            // a null user, does nothing.
            if(user?.free_user==1 || user?.paiduser==1){

                startActivity(Intent(this, PlanDetailsActivity::class.java))
            }
            else if(user?.free_user==0 || user?.paiduser==0){

                if(user?.istrialuser==0 || user?.istrialuser==1){

                    startActivity(Intent(this, GuidelinesActivity::class.java))
                }
            }
        }

        (findViewById<View>(R.id.tvSaveChanges) as MaterialButton).setOnClickListener {
            // trimStart removes only leading whitespace, so " Ann " becomes "Ann " and a name made
            // only of spaces counts as empty. The email is taken untrimmed.
            val firstName = (findViewById<View>(R.id.edtFirstName) as AppCompatEditText).text.toString().trimStart()
            val lastName = (findViewById<View>(R.id.edtLastName) as AppCompatEditText).text.toString().trimStart()
            val email = (findViewById<View>(R.id.edtEmailName) as AppCompatEditText).text.toString()

            val currentPassword = (findViewById<View>(R.id.edtCurrentPassword) as AppCompatEditText).text.toString()
            val newPassword = (findViewById<View>(R.id.edtNewPassword) as AppCompatEditText).text.toString()
            val confirmPassword = (findViewById<View>(R.id.edtConfirmPassword) as AppCompatEditText).text.toString()

            // Without stored user info, nothing is validated or sent; only a sign-in toast
            // appears.
            if (PrefUtils.contains("PREF_USER_INFO")) {

                // Checks run in order and only the first failure is flagged, so correcting one
                // field can reveal the next error on the following tap. Names and email are
                // checked before any password rule.
                when {
                    firstName.isEmpty() -> {
                        (findViewById<View>(R.id.edtFirstName) as AppCompatEditText).error =
                        LabelUtils.getLabel(this, "please_enter_first_name")
                        (findViewById<View>(R.id.edtFirstName) as AppCompatEditText).isFocusable = true
                    }

                    lastName.isEmpty() -> {
                        (findViewById<View>(R.id.edtLastName) as AppCompatEditText).error =
                        LabelUtils.getLabel(this, "please_enter_last_name")
                        (findViewById<View>(R.id.edtLastName) as AppCompatEditText).isFocusable = true
                    }

                    email.isEmpty() -> {
                        (findViewById<View>(R.id.edtEmailName) as AppCompatEditText).error =
                        LabelUtils.getLabel(this, "please_enter_email_address")
                        (findViewById<View>(R.id.edtEmailName) as AppCompatEditText).isFocusable = true
                    }

                    !Utils.isEmailValid(email) -> {
                        (findViewById<View>(R.id.edtEmailName) as AppCompatEditText).error =
                        LabelUtils.getLabel(this, "enter_valid_email")
                        (findViewById<View>(R.id.edtEmailName) as AppCompatEditText).isFocusable = true
                    }

                    // All three password fields filled means a password change. Each password must
                    // be at least 6 characters, so a 5-character current password stops here, and
                    // the new and confirm values must match exactly before the update is sent.
                    currentPassword.isNotEmpty() && newPassword.isNotEmpty() && confirmPassword.isNotEmpty() -> {
                        when {
                            currentPassword.length < 6 -> {
                                (findViewById<View>(R.id.edtCurrentPassword) as AppCompatEditText).error =
                                LabelUtils.getLabel(this, "password_must_six_chat_long")
                                (findViewById<View>(R.id.edtCurrentPassword) as AppCompatEditText).isFocusable = true
                            }

                            newPassword.length < 6 -> {
                                (findViewById<View>(R.id.edtNewPassword) as AppCompatEditText).error =
                                LabelUtils.getLabel(this, "password_must_six_chat_long")
                                (findViewById<View>(R.id.edtNewPassword) as AppCompatEditText).isFocusable = true
                            }

                            newPassword != confirmPassword -> {
                                (findViewById<View>(R.id.edtConfirmPassword) as AppCompatEditText).error =
                                LabelUtils.getLabel(this, "password_not_match")
                                (findViewById<View>(R.id.edtConfirmPassword) as AppCompatEditText).isFocusable = true
                            }

                            else -> {
                                (findViewById<View>(R.id.tvSaveChanges) as MaterialButton).isClickable = false
                                // Both send paths make the button unclickable before calling
                                // ApiCall, so a second tap cannot start another request. The
                                // listener also receives the entered names and email.
                                ApiCall(this).updateProfile(
                                        firstName, lastName, email, currentPassword, newPassword,
                                        ProfileUpdateResponseListener(this, firstName, lastName, email)
                                )
                            }
                        }
                    }

                    // Some but not all password fields are filled. The first empty one, checked in
                    // current, new, confirm order, gets the error and no request is sent.
                    currentPassword.isNotEmpty() || newPassword.isNotEmpty() || confirmPassword.isNotEmpty() -> {
                        when {
                            currentPassword.isEmpty() -> {
                                (findViewById<View>(R.id.edtCurrentPassword) as AppCompatEditText).error =
                                LabelUtils.getLabel(this, "please_enter_current_password")
                                (findViewById<View>(R.id.edtCurrentPassword) as AppCompatEditText).isFocusable = true
                            }

                            newPassword.isEmpty() -> {
                                (findViewById<View>(R.id.edtNewPassword) as AppCompatEditText).error =
                                LabelUtils.getLabel(this, "please_enter_new_password")
                                (findViewById<View>(R.id.edtNewPassword) as AppCompatEditText).isFocusable = true
                            }

                            confirmPassword.isEmpty() -> {
                                (findViewById<View>(R.id.edtConfirmPassword) as AppCompatEditText).error =
                                LabelUtils.getLabel(this, "please_enter_confirm_password")
                                (findViewById<View>(R.id.edtConfirmPassword) as AppCompatEditText).isFocusable = true
                            }
                        }
                    }

                    else -> {
                        (findViewById<View>(R.id.tvSaveChanges) as MaterialButton).isClickable = false
                        // No password field is filled, so only the names and email are meant to
                        // change, and the request carries the empty password strings.
                        ApiCall(this).updateProfile(
                                firstName, lastName, email, currentPassword, newPassword,
                                ProfileUpdateResponseListener(this, firstName, lastName, email)
                        )
                    }
                }
            } else
                Toast.makeText(this, LabelUtils.getLabel(this, "please_sign_in_to_update_profile"), Toast.LENGTH_LONG).show()
        }

        (findViewById<View>(R.id.btnDeleteAccount) as MaterialButton).setOnClickListener { confirmDeleteAccountDialog() }
    }

    private fun confirmDeleteAccountDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so back presses and outside taps are ignored and only the No or Yes
        // buttons close the dialog.
        dialog.setCancelable(false)
        // A transparent window background means only the dialog_confirm layout's own background
        // shows.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_confirm)

        (dialog.findViewById<View>(R.id.txt_dialog_header) as TextView).text =
        LabelUtils.getLabel(this, "delete_account")
        (dialog.findViewById<View>(R.id.txt_dialog_message) as TextView).text =
        LabelUtils.getLabel(this, "are_you_sure_to_delete_the_account")

        (dialog.findViewById<View>(R.id.txt_dialog_no) as TextView).text = LabelUtils.getLabel(this, "no")
        (dialog.findViewById<View>(R.id.txt_dialog_no) as TextView).setOnClickListener { dialog.dismiss() }

        (dialog.findViewById<View>(R.id.txt_dialog_yes) as TextView).text = LabelUtils.getLabel(this, "yes")
        (dialog.findViewById<View>(R.id.txt_dialog_yes) as TextView).setOnClickListener {
            dialog.dismiss()
            // A loaded subscription is cancelled first. setApiDeleteUserAccount then runs from
            // cancelStripeSubscriptionAPI only when that call reports success.
            if (subscriptionInfo != null) cancelStripeSubscriptionAPI()
            else setApiDeleteUserAccount()
        }
        dialog.show()
    }

    private fun setApiDeleteUserAccount() {
        ApiCall(this@MyProfileActivity).deleteUserAccount(object : OnApiResponse {
            override fun onSuccess(response: String) {
                // Both callbacks expect a JSON body with a message field. org.json throws
                // JSONException if the body does not parse or the key is missing.
                val myResponse = JSONObject(response)
                Toast.makeText(applicationContext, myResponse.getString("message"), Toast.LENGTH_LONG).show()

                val realm = Realm.getDefaultInstance()
                // Removes every object from the default Realm in a single transaction before the
                // instance is closed.
                realm.executeTransaction { it.deleteAll() }
                realm.close()

                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
                val googleSignInClient = GoogleSignIn.getClient(this@MyProfileActivity, gso)
                // signOut runs asynchronously and goToLoginScreen below does not wait for it; its
                // completion is only logged.
                googleSignInClient.signOut().addOnCompleteListener { Log.d("MenuFragment", "Google logout successfully") }

                goToLoginScreen()
            }

            override fun onFailed(response: String) {
                val myResponse = JSONObject(response)
                Toast.makeText(applicationContext, myResponse.getString("message"), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun goToLoginScreen() {
        val intent = Intent(this@MyProfileActivity, LoginRegistrationActivity::class.java)
        // NEW_TASK combined with CLEAR_TASK discards the current task, so the login screen becomes
        // its only activity and back cannot return to the profile.
        intent.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
        // Preferences are cleared before the login screen starts, so it begins with no saved user.
        PrefUtils.clearData()
        startActivity(intent)
        finish()
    }

    private fun getProfile() {
        // Uses the same sign-in check as saving; without stored user info, no request is made.
        if (PrefUtils.contains("PREF_USER_INFO")) {
            ApiCall(this).getMyProfile(object : OnApiResponse {
                override fun onSuccess(response: String) {
                    val myResponse = JSONObject(response)
                    if (myResponse.getBoolean("success")) {

                        // The booking request starts only after a successful profile response and
                        // runs independently of the field updates below.
                        getBookingAPI()

                        // data is read as a string and parsed again. org.json's getString also
                        // returns a nested object's JSON text, so either form parses.
                        val userObject = JSONObject(myResponse.getString("data"))

                        user.firstname = userObject.getString("firstname")
                        user.lastname = userObject.getString("lastname")
                        user.email = userObject.getString("email")

                        // Stores the server's names and email in preferences before showing them,
                        // so later reads of the user info see the updated values.
                        PrefUtils.addUserInfo(user)

                        (findViewById<View>(R.id.edtFirstName) as AppCompatEditText).setText(user.firstname)
                        (findViewById<View>(R.id.edtLastName) as AppCompatEditText).setText(user.lastname)
                        (findViewById<View>(R.id.edtEmailName) as AppCompatEditText).setText(user.email)
                    } else
                        Utils.showErrorDialog(this@MyProfileActivity, myResponse.getString("message"))
                }

                override fun onFailed(response: String) {
                    val myResponse = JSONObject(response)
                    Utils.showErrorDialog(this@MyProfileActivity, myResponse.getString("message"))
                }
            })
        } else
            Toast.makeText(this, LabelUtils.getLabel(this, "please_sign_in_to_update_profile"), Toast.LENGTH_LONG).show()
    }

    private fun getBookingAPI() {
        ApiCall(this@MyProfileActivity).getBooking(object : OnApiResponse {
            override fun onSuccess(response: String) {

                val myResponse = JSONObject(response)
                // An unsuccessful booking response leaves subscriptionInfo null, which makes
                // deletion skip the subscription cancel.
                if (myResponse.getBoolean("success")) {

                    val data = JSONObject(myResponse.getString("data"))

                    // Gson maps the data object's fields onto SubscriptionInfo. This class uses
                    // only whether the result is null.
                    subscriptionInfo = Gson().fromJson(data.toString(), SubscriptionInfo::class.java)
                }
            }

            override fun onFailed(response: String) {
                JSONObject(response)
            }
        })
    }

    private fun cancelStripeSubscriptionAPI() {
        ApiCall(this@MyProfileActivity).cancelStripeSubscription(object : OnApiResponse {
            override fun onSuccess(response: String) {
                val myResponse = JSONObject(response)
                // If success is false or the call fails, the server message is shown and the
                // account is not deleted.
                if (myResponse.getBoolean("success")) {
                    setApiDeleteUserAccount()
                } else
                    Utils.showErrorDialog(this@MyProfileActivity, myResponse.getString("message"))
            }

            override fun onFailed(response: String) {
                val myResponse = JSONObject(response)
                Utils.showErrorDialog(this@MyProfileActivity, myResponse.getString("message"))
            }
        })
    }
}
