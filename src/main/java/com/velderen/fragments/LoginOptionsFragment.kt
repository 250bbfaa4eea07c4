/*
 * Runs the sign-in options screen, with buttons for creating an account, signing in, skipping, and
 * logging in through Facebook or Google, plus the terms and privacy pages. When the view is
 * created it also starts DownloadService if needed, warns devices with little memory, and shows a
 * progress dialog that polls download counters from shared preferences. A social login takes a
 * provider token from the SDK result, which returns through onActivityResult. The email, name and
 * token then go to ApiCall.login, and the shared onApiResponse callback stores the user and token
 * and opens the next activity. googleSignIn and facebookSignIn must run in onCreateView before any
 * click or activity result reaches the lateinit clients.
 */
package com.velderen.fragments

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerFuture
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.Gson
import com.velderen.DownloadService
import com.velderen.R
import com.velderen.activity.DashboardActivity
import com.velderen.activity.GuidelinesActivity
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.app
import com.velderen.model.User
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.StringEnum
import com.velderen.utils.Utils

import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * The fragment is its own click listener, so onClick handles every control wired in
 * setClickListener by switching on the view id.
 */
class LoginOptionsFragment : Fragment(), View.OnClickListener {

    /**
     * Set by googleSignIn during onCreateView; the Google button reads it, so a click before that
     * call would throw UninitializedPropertyAccessException.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Created in facebookSignIn; onActivityResult sends every request code other than
     * RC_GOOGLE_SIGN_IN here so the Facebook SDK can finish its login flow.
     */
    private lateinit var callbackManager: CallbackManager
    private var mAuth: FirebaseAuth? = null

    /**
     * Request code tagged onto the Google sign-in intent; onActivityResult compares against it to
     * tell the Google result from the Facebook one.
     */
    private val RC_GOOGLE_SIGN_IN = 11
    private var fileUtils: FileUtils? = null

    /**
     * Assigned in onCreateView before showDownloadingDialog can run; that method and its timer
     * dereference it with !!, so it must be non-null whenever they are called.
     */
    var sharedPreferences: SharedPreferences? = null
    /**
     * Keeps the running progress timer so onDestroyView can cancel it if the view is torn down
     * while the dialog is still polling.
     */
    private var downloadTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_login_options, container, false)
        // PrefUtils must be initialised here, before the PREF_SHOW_MESSAGE lookups below and in
        // the dialogs.
        PrefUtils.initPreference(context)
        sharedPreferences =
            requireContext().getSharedPreferences("MySharedPref", Context.MODE_PRIVATE)
        fileUtils = FileUtils(context)
        setLabel(view)
        mAuth = FirebaseAuth.getInstance()
        // The download service starts only when the app reports neither an active nor a finished
        // download, so recreating this view does not start a second run.
        if (!app.isDownloading && !app.isDownloaded) {
            var requestIntent = Intent(activity, DownloadService::class.java)
            requireActivity().startService(requestIntent)
        }
        val actManager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        actManager.getMemoryInfo(memInfo)
        val totalRam = memInfo.totalMem
        // Integer division rounds the total down to whole gibibytes before the comparison, so any
        // device under 3 GiB is flagged; for example 2.9 GiB becomes 2, which is <= 2, while 3.5
        // GiB becomes 3 and goes to the else branch.
        if (totalRam / (1024L * 1024 * 1024) <= 2) {
            Log.e("totalRam", bytesIntoHumanReadable(totalRam))
            showRamAlert()
        } else {
            // PREF_SHOW_MESSAGE becomes true once the user presses Close on the downloading
            // dialog, and after that the dialog is never shown again automatically.
            if (!PrefUtils.getBoolean("PREF_SHOW_MESSAGE"))
                showDownloadingDialog(LabelUtils.getLabel(context, "downloading"))
        }
        // Listeners are wired first, and the two sign-in setups then create the client objects
        // that the click handlers and onActivityResult depend on.
        setClickListener(view)
        googleSignIn()
        facebookSignIn()
        return view
    }

    /**
     * Fills each visible text view with a localised string looked up by key through LabelUtils, so
     * the wording comes from label data rather than from the layout.
     */
    private fun setLabel(v: View) {
        v.findViewById<AppCompatTextView>(R.id.txt_skip)
            .setText(LabelUtils.getLabel(context, "skip"))
        v.findViewById<AppCompatTextView>(R.id.txt_login_fb)
            .setText(LabelUtils.getLabel(context, "log_in_with_facebook"))
        v.findViewById<AppCompatTextView>(R.id.txt_login_google)
            .setText(LabelUtils.getLabel(context, "log_in_with_google"))
        v.findViewById<AppCompatTextView>(R.id.txt_create_account)
            .setText(LabelUtils.getLabel(context, "create_an_account"))
        v.findViewById<AppCompatTextView>(R.id.txt_terms_cond)
            .setText(
                LabelUtils.getLabel(
                    context,
                    "by_using_velderen_muscle_relaxation_you_agree_to_our"
                )
            )
        v.findViewById<AppCompatTextView>(R.id.txt_privacy_policy)
            .setText(LabelUtils.getLabel(context, "privacy_policy"))
        v.findViewById<AppCompatTextView>(R.id.txt_termscond)
            .setText(LabelUtils.getLabel(context, "terms_and_conditions"))
        v.findViewById<AppCompatTextView>(R.id.txt_sign_in_login_options)
            .setText(LabelUtils.getLabel(context, "sign_in"))
    }

    /**
     * Shows a non-cancellable notice for low-memory devices. The downloading dialog is shown from
     * the OK handler, after this notice, instead of directly from onCreateView, so the two dialogs
     * never stack.
     */
    private fun showRamAlert() {
        val dialogBuilder: AlertDialog.Builder? = AlertDialog.Builder(requireContext())
        // set message of alert dialog
        dialogBuilder?.setTitle(LabelUtils.getLabel(context, "notice"))
            ?.setMessage(
                LabelUtils.getLabel(
                    context,
                    "if_this_app_closes_while_downloading_files_your_phone_does_not_have_enough_resources_to_run_this_app"
                )
            )
            // if the dialog is cancelable
            ?.setCancelable(false)
            // positive button text and action
            ?.setPositiveButton(LabelUtils.getLabel(context, "ok")) { dialog, _ ->
                dialog.dismiss()
                // Same once-only rule as in onCreateView: the progress dialog appears only while
                // the Close button has never been pressed.
                if (!PrefUtils.getBoolean("PREF_SHOW_MESSAGE"))
                    showDownloadingDialog(LabelUtils.getLabel(context, "downloading"))
            }?.show()
    }

    /**
     * Picks the largest power of 1024 that does not exceed the value and returns the whole-number
     * quotient; only the byte range gets a unit suffix. For example 3,221,225,472 bytes lies in
     * the gigabyte range and gives "3", while 512 gives "512 B".
     */
    private fun bytesIntoHumanReadable(bytes: Long): String {
        val kilobyte = 1024.toLong()
        val megabyte = kilobyte * 1024
        val gigabyte = megabyte * 1024
        val terabyte = gigabyte * 1024
        return if (bytes in 0 until kilobyte) {
            "$bytes B"
        } else if (bytes in kilobyte until megabyte) {
            (bytes / kilobyte).toString()
        } else if (bytes in megabyte until gigabyte) {
            (bytes / megabyte).toString()
        } else if (bytes in gigabyte until terabyte) {
            (bytes / gigabyte).toString()
        } else if (bytes >= terabyte) {
            (bytes / terabyte).toString()
        } else {
            // Only negative input reaches this branch, because every non-negative value falls into
            // one of the ranges above.
            bytes.toString()
        }
    }

    /**
     * Shows a progress dialog built from two counters in MySharedPref, totalFile and
     * totalDownloadFile, and keeps it updated until the downloaded count catches up with the
     * total.
     */
    fun showDownloadingDialog(title: String) {
        val totalFile = sharedPreferences!!.getInt("totalFile", 0)
        // With both counters at their default of 0 the check is false, so nothing is shown before
        // a total has been stored; the dialog opens only while the downloaded count is strictly
        // below the total.
        if (sharedPreferences!!.getInt("totalDownloadFile", 0) < totalFile) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            // The message ends with a "downloaded : done/total" line, for example "file_downloaded
            // : 3/10" when 3 of 10 files are done.
            if (totalFile != 0){
                builder.setMessage(LabelUtils.getLabel(context, "to_improve_smooth_music_playing_experience")
                        +"\n\n${LabelUtils.getLabel(context, "file_downloaded")} : ${sharedPreferences!!.getInt(
                    "totalDownloadFile",
                    0
                )}/$totalFile")
            }else{
                builder.setMessage(LabelUtils.getLabel(context, "to_improve_smooth_music_playing_experience")
                        +"\n")
            }
            // Pressing Close sets PREF_SHOW_MESSAGE, which onCreateView and showRamAlert check, so
            // dismissing the dialog this way also stops it appearing on later visits.
            builder.setPositiveButton(LabelUtils.getLabel(context, "close")) { dialog, _ ->
                PrefUtils.putBoolean("PREF_SHOW_MESSAGE", true)
                dialog.dismiss()
            }
            val alert = builder.create()
            alert.setCanceledOnTouchOutside(false)
            alert.setCancelable(false)
            alert.show()
            // getButton returns the button only after show() has built the dialog, so this call
            // has to come after alert.show().
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
            // Refreshes the download progress until every file is downloaded
            val timer = object : CountDownTimer(Long.MAX_VALUE, 50) {
                // The timer has a Long.MAX_VALUE duration and a 50 ms interval, so it keeps
                // ticking until it is cancelled, and each tick re-reads both counters from
                // preferences.
                override fun onTick(millisUntilFinished: Long) {
                    val totalFile = sharedPreferences!!.getInt("totalFile", 0)
                    // While files remain, the message text is rebuilt with the new count, so the
                    // user sees it go up, for example 3/10 then 4/10.
                    if (sharedPreferences?.getInt("totalDownloadFile", 0)!! < totalFile) {
                        alert.setMessage(
                            LabelUtils.getLabel(
                                context,
                                "to_improve_smooth_music_playing_experience"
                            )+"\n\n${LabelUtils.getLabel(context,"file_downloaded")} : ${sharedPreferences!!.getInt(
                                "totalDownloadFile", 0
                            )}/$totalFile"
                        )
                    } else {
                        // When the downloaded count reaches or passes the total, the dialog closes
                        // itself, and the dismiss listener below then cancels this timer.
                        alert.dismiss()
                    }
                }
                override fun onFinish() {
                }
            }.start()
            // Any dismissal, from the Close button or from the auto-dismiss on completion, stops
            // the timer, so it stops updating once the dialog is gone.
            alert.setOnDismissListener { timer.cancel() }
            // The timer is also stored in the field so onDestroyView can cancel it when the view
            // goes away while the dialog is still open.
            downloadTimer = timer
        }
    }

    private fun createSpan(): SpannableString {

        val spannableString =
            SpannableString(LabelUtils.getLabel(context, "have_an_account_sign_in"))
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                fragmentManager!!.beginTransaction()
                    .addToBackStack(LoginOptionsFragment::class.java.simpleName)
                    .replace(R.id.container_login_registration, CreateAccountFragment(), "SignIn")
                    .commitAllowingStateLoss()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        spannableString.setSpan(clickableSpan, 16, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(Color.BLUE),
            16,
            24,
            0
        )
        return spannableString
    }

    /**
     * Registers this fragment for every tappable control in the layout. A view missing from this
     * list would never reach onClick.
     */
    private fun setClickListener(v: View) {

        v.findViewById<CardView>(R.id.btn_create_account).setOnClickListener(this)
        v.findViewById<AppCompatTextView>(R.id.txt_skip).setOnClickListener(this)
        v.findViewById<CardView>(R.id.btn_login_fb).setOnClickListener(this)
        v.findViewById<CardView>(R.id.btn_login_google).setOnClickListener(this)
        v.findViewById<AppCompatTextView>(R.id.txt_sign_in_login_options).setOnClickListener(this)
        v.findViewById<AppCompatTextView>(R.id.txt_privacy_policy).setOnClickListener(this)
        v.findViewById<AppCompatTextView>(R.id.txt_termscond).setOnClickListener(this)
    }

    /**
     * view is dereferenced with !!, so it relies on being called only as a registered click
     * listener, which always passes the clicked view.
     */
    override fun onClick(view: View?) {

        when (view!!.id) {
            R.id.btn_create_account -> {
                // addToBackStack lets Back return to these options from CreateAccountFragment, and
                // commitAllowingStateLoss lets the transaction commit even after state has been
                // saved.
                parentFragmentManager.beginTransaction()
                    .addToBackStack(LoginOptionsFragment::class.java.simpleName)
                    .replace(R.id.container_login_registration, CreateAccountFragment())
                    .commitAllowingStateLoss()
            }

            // Marks the session as skipped on the app object and opens the dashboard without
            // finishing this activity, so Back can return here.
            R.id.txt_skip -> {
                app.setIsSkipped(true)
                startActivity(Intent(context, DashboardActivity::class.java))
            }

            R.id.btn_login_fb -> {
                // Facebook, Google and the two web-page links all check connectivity first and
                // show the same long toast when offline, so nothing is launched without a network.
                if (Utils.isNetworkAvailable(context)) {
                    try {
                        // Clears any current Facebook session before asking for permissions again;
                        // any exception thrown by logOut is swallowed so the new login still
                        // starts.
                        LoginManager.getInstance().logOut()
                    } catch (e: Exception) {
                    }
                    // The result of this login returns through onActivityResult to
                    // callbackManager, and from there to the callback registered in
                    // facebookSignIn.
                    val permissionNeeds =
                        listOf("email", "public_profile", "user_friends")
                    LoginManager.getInstance()
                        .logInWithReadPermissions(this, permissionNeeds)
                } else {
                    Toast.makeText(
                        context,
                        LabelUtils.getLabel(context, "please_check_your_internet_connection"),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }

            R.id.btn_login_google -> {
                if (Utils.isNetworkAvailable(context)) {
                    // The result comes back to onActivityResult with RC_GOOGLE_SIGN_IN, which
                    // routes it to handleSignInData.
                    val signInIntent = mGoogleSignInClient.getSignInIntent()
                    startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN)
                } else {
                    Toast.makeText(
                        context,
                        LabelUtils.getLabel(context, "please_check_your_internet_connection"),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }

            R.id.txt_sign_in_login_options -> {

                // The text link leads to the same CreateAccountFragment as the create-account
                // button, but with the "SignIn" tag, so that fragment can be found by tag later.
                parentFragmentManager.beginTransaction()
                    .addToBackStack(LoginOptionsFragment::class.java.simpleName)
                    .replace(R.id.container_login_registration, CreateAccountFragment(), "SignIn")
                    .commitAllowingStateLoss()
            }

            R.id.txt_termscond -> {
                // Opens the terms-of-use address defined in StringEnum through Utils.openWebPage;
                // the privacy-policy branch below follows the same pattern with its own address.
                if (Utils.isNetworkAvailable(context)) {
                    Utils.openWebPage(context, StringEnum.WebUrls.TermsOfUse.url)
                } else {
                    Toast.makeText(
                        context,
                        LabelUtils.getLabel(context, "please_check_your_internet_connection"),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }

            R.id.txt_privacy_policy -> {
                if (Utils.isNetworkAvailable(context)) {
                    Utils.openWebPage(context, StringEnum.WebUrls.PrivacyPolicy.url)
                } else {
                    Toast.makeText(
                        context,
                        LabelUtils.getLabel(context, "please_check_your_internet_connection"),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
    }

    /**
     * Binds a new CallbackManager to a login callback. Successful results go on to fetch the
     * profile, while cancel and error are only logged and nothing is shown to the user.
     */
    private fun facebookSignIn() {
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // loginResult is non-null by type, and its access token is passed on to ask
                    // the Graph API for the user's email and name.
                    getUserDetailForFacebook(loginResult?.accessToken!!)
                }

                override fun onCancel() {
                    Log.w(ContentValues.TAG, "Facebook Login :: onCancel")
                }

                override fun onError(exception: FacebookException) {
                    Log.w(ContentValues.TAG, "Facebook Login :: onError :: " + exception.message)
                    exception.printStackTrace()
                }
            })
    }

    /**
     * Sends an asynchronous Graph "me" request for id, name and email, then passes email, name and
     * the raw token string to facebookApiCall.
     */
    private fun getUserDetailForFacebook(currentAccessToken: AccessToken) {
        val request = GraphRequest.newMeRequest(
            currentAccessToken
        ) { jsonObject, response ->
            try {
                // getString throws if the profile has no email or name, and a null jsonObject
                // throws as well; the catch turns either case into the generic error dialog
                // instead of a login call.
                facebookApiCall(
                    jsonObject!!.getString("email"),
                    jsonObject.getString("name"),
                    currentAccessToken.token
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Utils.showErrorDialog(activity, LabelUtils.getLabel(context, "something_went_wrong"))
            }
        }
        val parameters = Bundle()
        // Only the listed fields come back, so email and name have to be asked for here for the
        // getString calls above to find them.
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Builds the Google sign-in options, with email, profile and two extra scopes on top of the
     * default sign-in, and binds the client to the host activity. It must run before the Google
     * button is pressed.
     */
    private fun googleSignIn() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(Scope("https://www.googleapis.com/auth/plus.login"))
                .requestScopes(Scope("https://www.googleapis.com/auth/plus.me"))
                .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
    }

    fun getSaltString(username: String?): String {
        return "$username${Random().nextInt(1000)}@gmail.com"
    }

    /*
     * Facebook Api Call
     */
    private fun facebookApiCall(username: String?, name: String, accessToken: String) {
        // A null email ends the Facebook flow here with no message; otherwise the backend login is
        // called with provider "facebook" and reports through onApiResponse.
        if (username == null) {
            return
        }

        ApiCall(context).login(username, name, accessToken, "facebook", onApiResponse)
    }

    /**
     * Single entry point for both SDK results: RC_GOOGLE_SIGN_IN goes to the Google handler, and
     * every other request code goes to the Facebook callbackManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // On this path handleSignInData reports its own failures through error dialogs inside
            // its listeners.
            try {
                handleSignInData(data)

            } catch (e: ApiException) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Utils.showErrorDialog(
                    activity,
                    LabelUtils.getLabel(context, "something_went_wrong")
                )
                Log.e("Login", "Google sign in failed", e)
            }
        } else
            callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Turns the Google sign-in result into a backend login. It reads the account from the intent,
     * fetches an OAuth token for the StringEnum scopes off the main thread, then calls
     * ApiCall.login back on the main thread.
     */
    private fun handleSignInData(data: Intent?) {
        var authToken: String? = null
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        // The handler is bound to the main looper, so the posted block can show dialogs and call
        // ApiCall from the UI thread after the worker thread finishes.
        val handler = Handler(Looper.getMainLooper())

        // The task completes with the signed-in account or an exception; only a successful task
        // goes on to fetch a token, and any failure shows the generic error dialog.
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.e("Login", "Google sign in ${task.result?.account}")
                Log.e("Login", "Google sign in displayName ${task.result?.displayName}")
                Log.e("Login", "Google sign in Email ${task.result?.email}")

                // Blocking on AccountManagerFuture.getResult and calling GoogleAuthUtil.getToken
                // both have to happen off the main thread, which is why this work runs on a
                // single-thread executor.
                executor.execute {
                    try {
                        Log.e(
                            "LoginOptionsFragment",
                            "Google Login Details: ${task.result.displayName} ${task.result.email}"
                        )
                        val accountManager = AccountManager.get(context)
                        // Passing the activity lets AccountManager start any consent screen it
                        // needs itself; amf.result then blocks until a bundle comes back or an
                        // exception is thrown.
                        val amf: AccountManagerFuture<Bundle> = accountManager.getAuthToken(
                            task.result?.account,
                            StringEnum.Keys.SCOPES.keys,
                            null,
                            activity,
                            null,
                            null
                        )
                        // authToken is a captured local var, so the later fallback and the posted
                        // main-thread block all see the value assigned here.
                        authToken = amf.result.getString(AccountManager.KEY_AUTHTOKEN)
                        Log.e(
                            "LoginOptionsFragment",
                            "Google Login AuthToken received: ${authToken != null}"
                        )
                        // If AccountManager returns no token, GoogleAuthUtil is tried next for the
                        // same account and scopes; an exception from either call goes to the catch
                        // below.
                        if (authToken == null)
                            authToken = GoogleAuthUtil.getToken(
                                requireContext(),
                                task.result.account!!,
                                StringEnum.Keys.SCOPES.keys
                            )

                        // Still null after both attempts means an error dialog; otherwise the
                        // email, display name and token go to the backend with provider "google".
                        handler.post {
                            if (authToken == null) {
                                Utils.showErrorDialog(
                                    activity,
                                    LabelUtils.getLabel(context, "something_went_wrong")
                                )
                            } else
                                ApiCall(context).login(
                                    task.result?.email,
                                    task.result?.displayName,
                                    authToken,
                                    "google",
                                    onApiResponse
                                )
                        }
                    } catch (e: Exception) {
                        // If an error is thrown display message to the user
                        Log.e(
                            "LoginOptionsFragment",
                            "Google Login Error: ${e.localizedMessage}"
                        )
                        // Exceptions are caught on the worker thread, so the dialog has to be
                        // posted to the UI thread through the activity.
                        requireActivity().runOnUiThread {
                            Utils.showErrorDialog(
                                activity,
                                LabelUtils.getLabel(context, "something_went_wrong")
                            )
                        }
                    }
                }
                // shutdown lets the already submitted task run to completion and rejects new ones,
                // so the one-shot executor's thread ends after this login.
                executor.shutdown()
            } else {
                // An unsuccessful sign-in task, for example a cancelled chooser, ends here with
                // the exception logged and the generic error dialog.
                Log.e("Login", "Google sign in exception ${task.exception}")
                Utils.showErrorDialog(activity, LabelUtils.getLabel(context, "something_went_wrong"))
            }
        }

    }

    override fun onStart() {
        super.onStart()
        mAuth!!.currentUser
    }

    /**
     * Cancelling here stops the never-ending progress timer from updating a dialog whose view has
     * already been destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        downloadTimer?.cancel()
    }

    private fun firebaseAuthWithGoogle(idToken: String, account: Account?) {
        var authToken: String? = null
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        val credential = GoogleAuthProvider.getCredential(idToken, null)
        mAuth!!.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    // Sign in success
                    Log.d(ContentValues.TAG, "signInWithCredential:success")
                    mAuth!!.currentUser

                    executor.execute {
                        try {
                            Log.e(
                                "LoginOptionsFragment",
                                "Google Login Details: ${task.result.user!!.displayName} ${task.result.user!!.email}"
                            )
                            val accountManager = AccountManager.get(context)
                            val amf: AccountManagerFuture<Bundle> = accountManager.getAuthToken(
                                account,
                                StringEnum.Keys.SCOPES.keys,
                                null,
                                activity,
                                null,
                                null
                            )
                            authToken = amf.result.getString(AccountManager.KEY_AUTHTOKEN)
                            Log.e(
                                "LoginOptionsFragment",
                                "Google Login AuthToken received: ${authToken != null}"
                            )
                            if (authToken == null)
                                authToken = GoogleAuthUtil.getToken(
                                    requireContext(),
                                    account!!,
                                    StringEnum.Keys.SCOPES.keys
                                )

                            handler.post {
                                if (authToken == null)
                                    Utils.showErrorDialog(
                                        activity,
                                        LabelUtils.getLabel(context, "something_went_wrong")
                                    )
                                else
                                    ApiCall(context).login(
                                        task.result.user?.email,
                                        task.result.user?.displayName,
                                        authToken,
                                        "google",
                                        onApiResponse
                                    )
                            }
                        } catch (e: Exception) {
                            // If an error is thrown display message to the user
                            Log.e(
                                "LoginOptionsFragment",
                                "Google Login Error: ${e.localizedMessage}"
                            )
                            requireActivity().runOnUiThread {
                                Utils.showErrorDialog(
                                    activity,
                                    LabelUtils.getLabel(context, "something_went_wrong")
                                )
                            }
                        }
                    }

                } else {
                    // If sign in fails, display a message to the user.
                    Utils.showErrorDialog(
                        activity,
                        LabelUtils.getLabel(context, "something_went_wrong")
                    )
                    Log.w(ContentValues.TAG, "signInWithCredential:failure", task.exception)
                }
            }
    }

    private fun getGoogleAccountInfo(completedTask: Task<GoogleSignInAccount>) {
        var account: GoogleSignInAccount? = null
        var authToken: String? = null
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                account = completedTask.getResult(ApiException::class.java)
                Log.e(
                    "LoginOptionsFragment",
                    "Google Login Details: ${account?.displayName} ${account?.email}"
                )
                if (account == null)
                    authToken = null
                val accountManager = AccountManager.get(context)
                val amf: AccountManagerFuture<Bundle> = accountManager.getAuthToken(
                    account?.account,
                    StringEnum.Keys.SCOPES.keys,
                    null,
                    activity,
                    null,
                    null
                )
                authToken = amf.result.getString(AccountManager.KEY_AUTHTOKEN)
                Log.e(
                    "LoginOptionsFragment",
                    "Google Login AuthToken received: ${authToken != null}"
                )
                if (authToken == null)
                    authToken = GoogleAuthUtil.getToken(
                        requireContext(),
                        account?.account!!,
                        StringEnum.Keys.SCOPES.keys
                    )

                handler.post {
                    if (authToken == null)
                        Utils.showErrorDialog(
                            activity,
                            LabelUtils.getLabel(context, "something_went_wrong")
                        )
                    else
                        ApiCall(context).login(
                            account?.email,
                            account?.displayName,
                            authToken,
                            "google",
                            onApiResponse
                        )
                }
            } catch (e: Exception) {
                // If an error is thrown display message to the user
                Log.e(
                    "LoginOptionsFragment",
                    "Google Login Error: ${e.localizedMessage}"
                )
                requireActivity().runOnUiThread {
                    Utils.showErrorDialog(
                        activity,
                        LabelUtils.getLabel(context, "something_went_wrong")
                    )
                }
            }
        }

    }

    // Api response callback
    private val onApiResponse = object : OnApiResponse {

        // Shared by the Facebook and Google logins. A response with success true stores the user
        // and token and navigates; otherwise the server's message field is shown in an error
        // dialog.
        override fun onSuccess(response: String) {

            // The body must be a JSON object with a boolean "success"; the parsing calls below
            // throw JSONException if it is not.
            val jsonRootObject = JSONObject(response)
            if (jsonRootObject.getBoolean("success")) {
                // data is read as a string and parsed again, so it works whether the server sends
                // a nested object or a JSON-encoded string.
                val data = JSONObject(jsonRootObject.getString("data"))
                val user: User = Gson().fromJson(
                    data.getString("user"),
                    User::class.java
                )

                // The user profile and the token are both saved to preferences before any
                // navigation, so the next activity can read them.
                PrefUtils.addUserInfo(user)

                val token = data.getString("token")
                PrefUtils.putString("PREF_TOKEN", token)

                // Either flag set to 1 counts as full access: PREF_BASIC is false and the
                // dashboard opens with CLEAR_TASK and NEW_TASK, which clears this login task from
                // the back stack.
                if (user.free_user == 1 || user.paiduser == 1) {
                    PrefUtils.putBoolean("PREF_BASIC", false)
                    startActivity(
                        Intent(
                            context,
                            DashboardActivity::class.java
                        ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("showfreetrialdialog",false)
                    )
                    // Finishing the host activity as well makes sure it is gone even if the flags
                    // above leave it in place.
                    activity!!.finish()
                } else {
                    // Reached only when neither flag is 1; with free_user 0 and paiduser 0,
                    // istrialuser then picks the destination.
                    if (user.free_user == 0 || user.paiduser == 0)
                        // istrialuser 0 means basic mode: PREF_BASIC becomes true and the
                        // dashboard opens.
                        if (user.istrialuser == 0) {
                            PrefUtils.putBoolean("PREF_BASIC", true)
                            startActivity(
                                Intent(
                                    context,
                                    DashboardActivity::class.java
                                ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("showfreetrialdialog",false)
                            )
                            activity!!.finish()
                        } else if (user.istrialuser == 1) {
                            // istrialuser 1 opens GuidelinesActivity with PREF_BASIC false. For
                            // example free_user 0, paiduser 0 and istrialuser 1 end here, while an
                            // istrialuser of any value other than 0 or 1 leaves the user on this
                            // screen.
                            PrefUtils.putBoolean("PREF_BASIC", false)
                            startActivity(
                                Intent(
                                    context,
                                    GuidelinesActivity::class.java
                                ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("showfreetrialdialog",false)
                            )
                            activity!!.finish()
                        }
                }

            } else {
                Utils.showErrorDialog(
                    activity,
                    jsonRootObject.getString("message")
                )
            }
        }

        // Shows the server's message field when the failure body is JSON that has one; otherwise
        // the catch shows the raw response text.
        override fun onFailed(response: String) {
            try {

                // JSONObject throws on a body that is not JSON, and getString throws when
                // "message" is missing; both cases fall through to the catch below.
                val jsonRootObject = JSONObject(response)
                Utils.showErrorDialog(
                    activity,
                    jsonRootObject.getString("message")
                )

            } catch (e: java.lang.Exception) {
                // The unparsed failure text is shown as is, so the user still sees some reason
                // even when the body is not structured.
                Utils.showErrorDialog(
                    activity,
                    response
                )
            }
        }
    }
}
