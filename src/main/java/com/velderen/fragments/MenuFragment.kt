/*
 * Shows a full-screen menu dialog whose rows take their text from LabelUtils and whose taps all go
 * to one click handler, which opens another activity, a web page or a confirmation dialog.
 * onCreateView sets up preferences, then labels, visibility, listeners and a Google sign-in
 * client, in that order. Logout and account deletion each pass through a confirmation dialog that
 * cannot be cancelled, then an ApiCall, and end in goToLoginScreen. That method signs out of
 * Google, wipes stored preferences and restarts the task at the login screen. Signed-in state is
 * read from PrefUtils, through getUserInfo or by checking for the "PREF_USER_INFO" key.
 */
package com.velderen.fragments

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.DialogFragment

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.velderen.R
import com.velderen.activity.AddModifySessionActivity
import com.velderen.activity.ChangeLanguageActivity
import com.velderen.activity.ContactUsActivity
import com.velderen.activity.DashboardActivity
import com.velderen.activity.GuidelinesActivity
import com.velderen.activity.HistoryActivity
import com.velderen.activity.LoginRegistrationActivity
import com.velderen.activity.MyProfileActivity
import com.velderen.activity.PlayPauseActivity
import com.velderen.activity.SettingActivity
import com.velderen.activity.TrainingActivity
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.utils.LabelUtils
import com.velderen.utils.Logger
import com.velderen.utils.PrefUtils
import com.velderen.utils.StringEnum
import com.velderen.utils.Utils

import org.json.JSONObject

/**
 * Implements View.OnClickListener itself, so setClickListener hands this@MenuFragment to every row
 * and onClick tells the rows apart by view id.
 */
class MenuFragment : DialogFragment(), View.OnClickListener {

    /**
     * Assigned in googleSignIn during onCreateView. Because it is lateinit, reading it before that
     * call throws UninitializedPropertyAccessException.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_menu, container, false)
        // Preferences are set up before setLabel and setVisibility, because both read user info
        // and flags from PrefUtils.
        PrefUtils.initPreference(context)
        setLabel(v)
        setVisibility(v)
        // Only views registered here reach onClick, so a new menu row needs both a line in
        // setClickListener and a branch in onClick.
        setClickListener(v)
        // googleSignIn calls requireActivity, so it relies on the fragment being attached, which
        // holds during onCreateView.
        googleSignIn()

        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here because DialogFragment builds its dialog after onCreate, and
        // a style set later would not reach that dialog.
        setStyle(STYLE_NORMAL, R.style.dialog_theme)
    }

    /**
     * Builds the client with email, profile and two extra scopes on top of the default sign-in.
     * Only the client is stored; no sign-in starts here.
     */
    private fun googleSignIn() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestScopes(Scope("https://www.googleapis.com/auth/plus.login"))
            .requestScopes(Scope("https://www.googleapis.com/auth/plus.me"))
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
    }

    /**
     * Reads the "PREF_BASIC" flag and, when set, the stored user's free_user and paiduser values.
     * Every branch, including the paths with a missing user or a false flag, ends with
     * txt_unlock_training set to GONE.
     */
    private fun setVisibility(v: View) {
        if (PrefUtils.getBoolean("PREF_BASIC")) {
            val obj = PrefUtils.getUserInfo()
            if (obj != null) {
                when {
                    obj.free_user == 1 -> {
                        v.findViewById<AppCompatTextView>(R.id.txt_unlock_training).visibility =
                            View.GONE
                    }
                    obj.paiduser == 1 -> {
                        v.findViewById<AppCompatTextView>(R.id.txt_unlock_training).visibility =
                            View.GONE
                    }
                    else -> {
                        v.findViewById<AppCompatTextView>(R.id.txt_unlock_training).visibility =
                            View.GONE
                    }
                }
            } else {
                v.findViewById<AppCompatTextView>(R.id.txt_unlock_training).visibility = View.GONE
            }
        } else {
            v.findViewById<AppCompatTextView>(R.id.txt_unlock_training).visibility =
                View.GONE
        }
    }

    private fun setLabel(v: View) {
        // A null user gets the "log_in" label on the logout row. This matches onClick, which sends
        // users without stored info straight to the login screen from that row.
        if (PrefUtils.getUserInfo() == null) {
            v.findViewById<AppCompatTextView>(R.id.txt_logout).text =
                LabelUtils.getLabel(context, "log_in")
        } else {
            v.findViewById<AppCompatTextView>(R.id.txt_logout).text =
                LabelUtils.getLabel(context, "logout")
        }

        v.findViewById<AppCompatTextView>(R.id.txt_view_myprofile).text =
            LabelUtils.getLabel(context, "my_account")
        v.findViewById<AppCompatTextView>(R.id.txt_view_training).text =
            LabelUtils.getLabel(context, "view_training")
        v.findViewById<AppCompatTextView>(R.id.txt_history).text =
            LabelUtils.getLabel(context, "history")
        v.findViewById<AppCompatTextView>(R.id.txt_help).text =
            LabelUtils.getLabel(context, "help")
        v.findViewById<AppCompatTextView>(R.id.txt_change_language).text =
            LabelUtils.getLabel(context, "change_language")
        v.findViewById<AppCompatTextView>(R.id.txt_contact_name).text =
            LabelUtils.getLabel(context, "contact_alex_sample")
        v.findViewById<AppCompatTextView>(R.id.txt_unlock_training).text =
            LabelUtils.getLabel(context, "get_advanced_features")
        v.findViewById<AppCompatTextView>(R.id.txt_privacy_policy2).text =
            LabelUtils.getLabel(context, "privacy_policy")
        v.findViewById<AppCompatTextView>(R.id.txt_termscond2).text =
            LabelUtils.getLabel(context, "terms_and_conditions")
    }

    override fun onStart() {
        super.onStart()
        // The window only exists once the dialog is created, so the size is applied here rather
        // than in onCreateView. MATCH_PARENT on both axes makes the menu cover the screen.
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog!!.window!!.setLayout(width, height)
        }
    }

    /**
     * Both callbacks call goToLoginScreen, so local data is cleared and the login screen opens
     * even when the server call fails.
     */
    private fun setApiLogoutUser() {
        ApiCall(context).logout(object : OnApiResponse {
            override fun onSuccess(response: String) {
                goToLoginScreen()
            }

            override fun onFailed(response: String) {
                goToLoginScreen()

            }
        })
    }


    /**
     * On success the "message" from the response is shown and the user is sent to login. On
     * failure only the message is shown, and the session and stored data stay in place. JSONObject
     * and getString throw if the body is not JSON or has no "message" key.
     */
    private fun setApiDeleteUserAccount() {
        ApiCall(context).deleteUserAccount(object : OnApiResponse {
            override fun onSuccess(response: String) {
                val jsonObject = JSONObject(response)
                Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                goToLoginScreen()
            }

            override fun onFailed(response: String) {
                val jsonObject = JSONObject(response)
                Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
            }
        })
    }


    /**
     * The view is asserted non-null with !!. Any id without a branch here is ignored.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.img_cross -> {
                dismiss()
            }
            R.id.llAccount -> {
                // A missing "PREF_USER_INFO" key shows a sign-in prompt and returns before
                // MyProfileActivity can open.
                if (!PrefUtils.contains("PREF_USER_INFO")) {
                    Toast.makeText(
                        activity,
                        LabelUtils.getLabel(context, "please_sign_in_to_update_profile"),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                } else {
                    Logger.d("MenuFRg", ">>img_myprofile")
                    startActivity(Intent(context, MyProfileActivity::class.java))
                }
            }
            R.id.llLogout -> {
                // Without stored user info there is no session to end on the server, so the row
                // goes straight to goToLoginScreen and skips the confirmation and the API call.
                if (!PrefUtils.contains("PREF_USER_INFO"))
                    goToLoginScreen()
                else
                    confirmLogout()
            }

            R.id.llDeleteAccount -> {
                confirmDeleteAccountDialog()


            }

            R.id.txt_privacy_policy2 -> {
                Utils.openWebPage(context, StringEnum.WebUrls.PrivacyPolicy.url)

            }

            R.id.llChangeLanguage -> {
                val intent = Intent(context, ChangeLanguageActivity::class.java)
                intent.putExtra("fromWhere", "Menu")
                startActivity(intent)
            }

            R.id.llContact -> {
                startActivity(Intent(context, ContactUsActivity::class.java))
            }

            R.id.llHistory -> {
                // HistoryActivity opens only when the host activity is one of these five types.
                // From any other host, or with no host, the tap does nothing.
                if (activity is DashboardActivity) {
                    startActivity(Intent(context, HistoryActivity::class.java))
                } else if (activity is SettingActivity) {
                    startActivity(Intent(context, HistoryActivity::class.java))
                } else if (activity is TrainingActivity) {
                    startActivity(Intent(context, HistoryActivity::class.java))
                } else if (activity is AddModifySessionActivity) {
                    startActivity(Intent(context, HistoryActivity::class.java))
                } else if (activity is PlayPauseActivity) {
                    startActivity(Intent(context, HistoryActivity::class.java))
                }
            }

            R.id.llHelp -> {
                Utils.openWebPage(context, StringEnum.WebUrls.Help.url)

            }
            R.id.llViewTraining -> {
                // Opens the same Help URL as the llHelp row.
                Utils.openWebPage(context, StringEnum.WebUrls.Help.url)
            }
            R.id.txt_termscond2 -> {
                Utils.openWebPage(context, StringEnum.WebUrls.TermsOfUse.url)
            }
            R.id.txt_unlock_training -> {
                startActivity(Intent(activity, GuidelinesActivity::class.java))
            }
        }
    }


    /**
     * Builds a plain Dialog from the shared dialog_confirm layout and fills in the logout header
     * and message.
     */
    private fun confirmLogout() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A dialog that cannot be cancelled closes only through its two buttons, not through back
        // or an outside touch. The transparent window background lets the layout draw its own
        // shape.
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_confirm)
        dialog.findViewById<TextView>(R.id.txt_dialog_header).text =
            LabelUtils.getLabel(context, "logout")
        dialog.findViewById<TextView>(R.id.txt_dialog_message).text =
            LabelUtils.getLabel(context, "are_you_sure_you_want_to_logout")
        dialog.findViewById<TextView>(R.id.txt_dialog_no).apply {
            text = LabelUtils.getLabel(activity, "no")
            setOnClickListener {
                dialog.dismiss()
            }
        }


        dialog.findViewById<TextView>(R.id.txt_dialog_yes).apply {
            text = LabelUtils.getLabel(activity, "yes")
            setOnClickListener {
                // The dialog is dismissed before the request starts, so a second tap cannot send
                // another logout.
                dialog.dismiss()
                setApiLogoutUser()
            }
        }
        dialog.show()
    }


    /**
     * Uses the same dialog_confirm layout as confirmLogout, with delete-account text, and "yes"
     * leads to setApiDeleteUserAccount.
     */
    private fun confirmDeleteAccountDialog() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_confirm)
        dialog.findViewById<TextView>(R.id.txt_dialog_header).text =
            LabelUtils.getLabel(context, "delete_account")
        dialog.findViewById<TextView>(R.id.txt_dialog_message).text =
            LabelUtils.getLabel(context, "are_you_sure_to_delete_the_account")
        dialog.findViewById<TextView>(R.id.txt_dialog_no).apply {
            text = LabelUtils.getLabel(activity, "no")
            setOnClickListener {
                dialog.dismiss()
            }
        }


        dialog.findViewById<TextView>(R.id.txt_dialog_yes).apply {
            text = LabelUtils.getLabel(activity, "yes")
            setOnClickListener {
                dialog.dismiss()
                setApiDeleteUserAccount()
            }
        }
        dialog.show()
    }

    /**
     * Registers one shared listener on the close icon, eight rows and the three text links. Each
     * id here needs a matching branch in onClick.
     */
    private fun setClickListener(v: View) {
        v.findViewById<AppCompatImageView>(R.id.img_cross).setOnClickListener(this@MenuFragment)
        v.findViewById<LinearLayoutCompat>(R.id.llHistory).setOnClickListener(this@MenuFragment)
        v.findViewById<LinearLayoutCompat>(R.id.llAccount).setOnClickListener(this@MenuFragment)
        v.findViewById<LinearLayoutCompat>(R.id.llChangeLanguage)
            .setOnClickListener(this@MenuFragment)
        v.findViewById<LinearLayoutCompat>(R.id.llLogout).setOnClickListener(this@MenuFragment)
        v.findViewById<LinearLayoutCompat>(R.id.llHelp).setOnClickListener(this@MenuFragment)
        v.findViewById<LinearLayoutCompat>(R.id.llViewTraining).setOnClickListener(
            this@MenuFragment
        )
        v.findViewById<LinearLayoutCompat>(R.id.llContact).setOnClickListener(
            this@MenuFragment
        )
        v.findViewById<AppCompatTextView>(R.id.txt_unlock_training).setOnClickListener(
            this@MenuFragment
        )
        v.findViewById<AppCompatTextView>(R.id.txt_privacy_policy2).setOnClickListener(
            this@MenuFragment
        )
        v.findViewById<AppCompatTextView>(R.id.txt_termscond2).setOnClickListener(this@MenuFragment)
        v.findViewById<LinearLayoutCompat>(R.id.llDeleteAccount)
            .setOnClickListener(this@MenuFragment)
    }

    private fun goToLoginScreen() {
        // A fresh client with only default options is used, so this works even if
        // mGoogleSignInClient was never set.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .build()
        val googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
        // The sign-out runs without waiting. Preferences are cleared and navigation continues
        // before it completes, and its listener only logs.
        googleSignInClient.signOut()
            .addOnCompleteListener {
                Log.d("MenuFragment", "Google logout successfully")
            }

        val intent = Intent(activity, LoginRegistrationActivity::class.java)
        // CLEAR_TASK with NEW_TASK drops every activity in the current task, so back cannot return
        // to a signed-in screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // Clears all stored preferences, including user info and flags, before
        // LoginRegistrationActivity starts.
        PrefUtils.clearData()
        startActivity(intent)
        // Finishes the host activity. This call, and requireActivity above, throw if the fragment
        // is detached when an API callback arrives.
        requireActivity().finish()
    }

}
