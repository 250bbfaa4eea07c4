/*
 * Drives one screen that serves both account creation and sign-in, choosing the mode from the
 * fragment tag and switching it at runtime. onCreateView inflates the layout, fills every label,
 * and then applies the sign-in layout when the tag is "SignIn". All taps go through onClick. The
 * main button validates the fields, checks the network, calls login or register on ApiCall, stores
 * the returned user and token in preferences, and starts the next activity on a cleared task.
 * fragmentTag is the shared mode flag that onClick and isRequiredFieldFilled read, and goToSignIn
 * changes it.
 */
package com.velderen.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.velderen.R
import com.velderen.activity.DashboardActivity
import com.velderen.activity.GuidelinesActivity
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.app
import com.velderen.model.User
import com.velderen.utils.LabelUtils
import com.velderen.utils.Logger
import com.velderen.utils.PrefUtils.addUserInfo
import com.velderen.utils.PrefUtils.initPreference
import com.velderen.utils.PrefUtils.putBoolean
import com.velderen.utils.PrefUtils.putString
import com.velderen.utils.StringEnum
import com.velderen.utils.Utils
import com.velderen.utils.Utils.isNetworkAvailable
import com.velderen.utils.Utils.showErrorDialog

import java.util.concurrent.atomic.AtomicReference

import kotlinx.android.synthetic.main.fragment_create_account.*
import kotlinx.android.synthetic.main.fragment_create_account.view.*

import org.json.JSONObject

class CreateAccountFragment : Fragment(), View.OnClickListener {

    /**
     * Mode flag: exactly "SignIn" means sign-in mode. Any other value, including null from an
     * untagged fragment, means create-account mode.
     */
    private var fragmentTag: String? = null
    /**
     * Assigned in onCreateView. goToSignIn reads it, so calling goToSignIn before the view is
     * created throws UninitializedPropertyAccessException.
     */
    private lateinit var v: View

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        v = inflater.inflate(R.layout.fragment_create_account, container, false)
        // Preferences are initialised here, before any of the putString, putBoolean or addUserInfo
        // calls made later from the API callbacks.
        initPreference(context)
        // setLabel must run before setAccessibility, because setAccessibility overwrites some of
        // these hints and the button text for sign-in mode. In the reverse order, sign-in mode
        // would show the create-account labels.
        setLabel(v);
        // Copied after labelling but before setAccessibility, which reads it.
        fragmentTag = tag
        setAccessibility(v)
        setClickListener(v)

        return v
    }

    /**
     * Only acts in sign-in mode; in create mode the layout's own visibilities stand. In sign-in
     * mode the first-name field is reused as the email input, and the separate email and last-name
     * fields are hidden.
     */
    private fun setAccessibility(v: View) {
        if (fragmentTag == "SignIn") {
            v.et_email_address.visibility = View.GONE
            v.layout_have_an_account.visibility = View.GONE
            v.et_password.visibility = View.VISIBLE
            v.txt_create_account.visibility = View.GONE
            v.et_last_name.visibility = View.GONE
            v.txt_forgot_password.visibility = View.VISIBLE
            v.img_logo.visibility = View.VISIBLE
            v.et_first_name.hint = LabelUtils.getLabel(context, "email_address")
            v.et_password.hint = LabelUtils.getLabel(context, "password")
            v.txt_btn_create_account.text = LabelUtils.getLabel(context, "sign_in")
        }
    }

    /**
     * Sets the create-account texts for every view, including views that sign-in mode later hides
     * or relabels.
     */
    private fun setLabel(v: View) {
        v.txt_skip.text = LabelUtils.getLabel(context, "skip")
        v.txt_create_account.text = LabelUtils.getLabel(context, "create_an_account")
        v.txt_btn_create_account.text = LabelUtils.getLabel(activity, "create_an_account")
        v.et_first_name.hint = LabelUtils.getLabel(context, "first_name")
        v.et_last_name.hint = LabelUtils.getLabel(context, "last_name")
        Log.e("email_address", LabelUtils.getLabel(context, "email_address"))
        v.et_email_address.hint = LabelUtils.getLabel(context, "email_address")
        v.et_password.hint = LabelUtils.getLabel(context, "set_a_password")
        v.txt_forgot_password.text = LabelUtils.getLabel(context, "forgot_password")
        v.txt_have_an_account.text = LabelUtils.getLabel(context, "have_an_account")
        v.txt_sign_in.text = LabelUtils.getLabel(context, "sign_in")
        v.txt_desc.text = LabelUtils.getLabel(context, "by_using_velderen_muscle_relaxation_you_agree_to_our")
        v.txt_termscond2.text = LabelUtils.getLabel(context, "terms_and_conditions")
        v.txt_privacy_policy2.text = LabelUtils.getLabel(context, "privacy_policy")
    }

    /**
     * Every listener is this fragment, so all taps arrive in onClick and are told apart by view
     * id.
     */
    private fun setClickListener(v: View) {
        v.btn_create_account.setOnClickListener(this)
        v.img_cross.setOnClickListener(this)
        v.txt_skip.setOnClickListener(this)
        v.txt_forgot_password.setOnClickListener(this)
        v.txt_privacy_policy2.setOnClickListener(this)
        v.txt_termscond2.setOnClickListener(this)
        v.txt_sign_in.setOnClickListener(this)
    }

    /**
     * A null view gives a null id, which matches no branch, so nothing happens.
     */
    override fun onClick(clickedView: View?) {
        when (clickedView?.id) {
            R.id.txt_sign_in -> goToSignIn()

            R.id.btn_create_account -> {
                // The skip flag is cleared before validation, so it is reset even when the form
                // then fails.
                app.setIsSkipped(false)
                if (!isRequiredFieldFilled()) {
                    return
                }
                if (!isNetworkAvailable(context)) {
                    Toast.makeText(context, LabelUtils.getLabel(context, "please_check_your_internet_connection"), Toast.LENGTH_LONG).show()
                    return
                }

                // Kotlin's equals on a nullable String returns false for null, so an untagged
                // fragment takes the register branch.
                if (fragmentTag.equals("SignIn")) {
                    Logger.d("SignUP", ">>SignIn")
                    val apiCall = ApiCall(context)
                    // In sign-in mode the email comes from et_first_name. Both values are trimmed
                    // before sending.
                    apiCall.login(et_first_name.text.toString().trim(), et_password.text.toString().trim(), object : OnApiResponse {
                        override fun onSuccess(response: String) {
                            // JSONObject throws if the body is not JSON or if "success" is
                            // missing. Nothing here catches that.
                            val jsonObject = JSONObject(response)
                            if (jsonObject.getBoolean("success")) {
                                // "data" is read as text and parsed again; "user" is read the same
                                // way and mapped to User by Gson.
                                val data = JSONObject(jsonObject.getString("data"))
                                val user = Gson().fromJson(data.getString("user"), User::class.java)
                                addUserInfo(user)
                                val token = data.getString("token")
                                putString("PREF_TOKEN", token)
                                // Routing: dashboard if either flag is 1. Otherwise, if either
                                // flag is 0, istrialuser decides. Example: free_user=0,
                                // paiduser=0, istrialuser=1 gives Guidelines with PREF_BASIC
                                // false. If no branch matches, for example both flags 2, the user
                                // and token are still saved, but no activity starts.
                                if (user.free_user == 1 || user.paiduser == 1) {
                                    putBoolean("PREF_BASIC", false)
                                    // CLEAR_TASK together with NEW_TASK clears the existing task,
                                    // so back does not return to this screen.
                                    startActivity(Intent(context, DashboardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("showfreetrialdialog", false))
                                    activity?.finish()
                                } else if (user.free_user == 0 || user.paiduser == 0) {
                                    if (user.istrialuser == 0) {
                                        putBoolean("PREF_BASIC", true)
                                        startActivity(Intent(context, DashboardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("showfreetrialdialog", false))
                                        activity?.finish()
                                    } else if (user.istrialuser == 1) {
                                        putBoolean("PREF_BASIC", false)
                                        startActivity(Intent(context, GuidelinesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("showfreetrialdialog", false))
                                        activity?.finish()
                                    }
                                }
                            } else {
                                // The server's message is shown and both inputs are cleared so the
                                // user can retype.
                                showErrorDialog(activity, jsonObject.getString("message"))
                                view?.et_first_name?.text?.clear()
                                view?.et_password?.text?.clear()
                            }
                        }

                        // The failure body is also expected to be JSON with a "message" key.
                        override fun onFailed(response: String) {
                            val jsonObject = JSONObject(response)
                            showErrorDialog(activity, jsonObject.getString("message"))
                            view?.et_first_name?.text?.clear()
                            view?.et_password?.text?.clear()
                        }
                    })
                } else {
                    // Names and email are trimmed, but the password is sent exactly as typed,
                    // unlike the sign-in call.
                    ApiCall(context).register(et_first_name.text.toString().trim(), et_last_name.text.toString().trim(), et_email_address.text.toString().trim(), et_password.text.toString(), object : OnApiResponse {
                        override fun onSuccess(response: String) {
                            val jsonObject = JSONObject(response)
                            if (jsonObject.getBoolean("success")) {
                                val data = JSONObject(jsonObject.getString("data"))
                                val user = Gson().fromJson(data.getString("user"), User::class.java)
                                addUserInfo(user)
                                val token = data.getString("token")
                                putString("PREF_TOKEN", token)
                                // Every successful registration is stored as basic, goes to
                                // Guidelines, and asks for the free-trial dialog.
                                putBoolean("PREF_BASIC", true)
                                startActivity(Intent(context, GuidelinesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("showfreetrialdialog", true))
                                activity!!.finish()

                            } else {
                                showErrorDialog(activity, jsonObject.getString("message"))
                            }
                        }

                        // Unlike the sign-in failure path, the typed fields are kept.
                        override fun onFailed(response: String) {
                            val jsonObject = JSONObject(response)
                            showErrorDialog(activity, jsonObject.getString("message"))
                        }
                    })
                }
            }
            R.id.img_cross -> {
                // Closes this screen by popping the fragment back stack.
                requireFragmentManager().popBackStack()
            }
            R.id.txt_skip -> {
                // Marks the session as skipped, then opens the dashboard without any login; the
                // cleared task removes this screen.
                app.setIsSkipped(true)
                startActivity(Intent(context, DashboardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("showfreetrialdialog", false))
            }
            R.id.txt_forgot_password -> {
                val builder = AlertDialog.Builder(requireActivity())
                // A mutable holder lets the click lambdas below, which are created before the
                // final dialog exists, reach whichever dialog is stored last. The dialog created
                // on the next line has no view and is replaced.
                val alertDialog = AtomicReference<AlertDialog?>()
                alertDialog.set(builder.create())
                val inflater = requireActivity().layoutInflater
                val view = inflater.inflate(R.layout.dialog_forgot_password, null)
                view.findViewById<TextView>(R.id.textView5).text = LabelUtils.getLabel(context, "forgot_password")
                view.findViewById<TextView>(R.id.textView6).text = LabelUtils.getLabel(context, "enter_associated_email")
                val imgCross = view.findViewById<ImageView>(R.id.img_cross_forgot_password)
                imgCross.setOnClickListener {
                    // Dismisses the dialog currently held in the reference, which is the one
                    // shown.
                    alertDialog.get()?.dismiss()
                }
                val edtEmail = view.findViewById<EditText>(R.id.edt_for_pw_email)
                edtEmail.hint = LabelUtils.getLabel(context, "email")
                val btnRestorePassword = view.findViewById<Button>(R.id.btn_restore_password)
                btnRestorePassword.text = LabelUtils.getLabel(context, "restore_password")
                // An invalid email only shows an error dialog; the forgot-password dialog stays
                // open.
                btnRestorePassword.setOnClickListener {
                    val email = edtEmail.text.toString().trim()
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        val apiCall = ApiCall(context)
                        // In a Kotlin lambda, this is the fragment. The listener receives both the
                        // dialog holder and the fragment.
                        apiCall.forgotPassword(email, ForgotPasswordResponseListener(alertDialog, this))
                    } else {
                        showErrorDialog(activity, LabelUtils.getLabel(activity, "enter_valid_email"))
                    }
                }
                // setView must precede the second create, or the shown dialog would lack the
                // inflated content and its listeners.
                builder.setView(view)
                // The dialog is created again so that it carries the inflated view
                alertDialog.set(builder.create())
                alertDialog.get()?.show()
            }
            R.id.txt_privacy_policy2 -> {
                Utils.openWebPage(context, StringEnum.WebUrls.PrivacyPolicy.url)
            }
            R.id.txt_termscond2 -> {
                Utils.openWebPage(context, StringEnum.WebUrls.TermsOfUse.url)
            }

        }
    }

    private fun isRequiredFieldFilled(): Boolean {
        if (fragmentTag.equals("SignIn")) {

            if (et_first_name.text!!.trim().isEmpty()) {
                et_first_name.error = LabelUtils.getLabel(activity, "please_enter_email_address")
                et_first_name.requestFocus()
                return false
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(et_first_name.text!!.trim()).matches()) {
                et_first_name.error = LabelUtils.getLabel(activity, "enter_valid_email")
                et_first_name.requestFocus()
                return false
            }
            if (et_password.text!!.trim().isEmpty()) {
                et_password.error = LabelUtils.getLabel(activity, "please_enter_password")
                et_password.requestFocus()
                return false
            }
            // Length is counted on the untrimmed text, so "     a" (six characters) passes even
            // though only one of them is not a space.
            if (et_password.text!!.length < 6) {
                et_password.error = LabelUtils.getLabel(activity, "password_must_six_chat_long")
                et_password.requestFocus()
                return false
            }
        } else {
            // In create mode et_first_name holds the first name, and the email is read from
            // et_email_address.
            if (et_first_name.text!!.trim().isEmpty()) {
                et_first_name.error = LabelUtils.getLabel(activity, "please_enter_first_name")
                et_first_name.requestFocus()
                return false
            }
            if (et_last_name.text!!.trim().isEmpty()) {
                et_last_name.error = LabelUtils.getLabel(activity, "please_enter_last_name")
                et_last_name.requestFocus()
                return false
            }
            if (et_email_address.text!!.trim().isEmpty()) {
                et_email_address.error = LabelUtils.getLabel(activity, "please_enter_email_address")
                et_email_address.requestFocus()
                return false
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(et_email_address.text!!.trim()).matches()) {
                et_email_address.error = LabelUtils.getLabel(activity, "enter_valid_email")
                et_email_address.requestFocus()
                return false
            }

            if (et_password.text!!.trim().isEmpty()) {
                et_password.error = LabelUtils.getLabel(activity, "please_enter_password")
                et_password.requestFocus()
                return false
            }

            if (et_password.text!!.length < 6) {
                et_password.error = LabelUtils.getLabel(activity, "password_must_six_chat_long")
                et_password.requestFocus()
                return false
            }
        }
        return true
    }

    /**
     * Applies the sign-in layout at runtime, matching setAccessibility, and also clears the skip
     * flag. A change to the sign-in layout must be made in both places.
     */
    fun goToSignIn() {
        v.et_email_address.visibility = View.GONE
        v.et_password.visibility = View.VISIBLE
        v.layout_have_an_account.visibility = View.GONE
        v.txt_forgot_password.visibility = View.VISIBLE
        v.txt_btn_create_account.text = LabelUtils.getLabel(activity, "sign_in")
        // Switching the flag here makes the next validation and button press use sign-in rules and
        // call login.
        fragmentTag = "SignIn"
        v.img_logo.visibility = View.VISIBLE
        v.txt_create_account.visibility = View.GONE
        v.et_first_name.hint = LabelUtils.getLabel(activity, "email_address")
        v.et_last_name.visibility = View.GONE
        v.et_password.hint = LabelUtils.getLabel(activity, "password")
        app.setIsSkipped(false)
    }
}
