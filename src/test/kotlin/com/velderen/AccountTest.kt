/*
 * Drives the login flows under Robolectric against a local backend: creating an account, signing
 * in by e-mail, Google and Facebook, password reset, skipping as a guest, and the field checks.
 * Before each test the backend is started, preferences are cleared, language 1 is set and its
 * labels are fetched, so the launcher goes to the login screen and the expected English texts
 * resolve. Each test reaches the login screen through SplashActivity, fills fields with submit,
 * then waits with started or dialogText because replies arrive asynchronously. The api.base system
 * property picks the server, and tests that change it put it back in a finally block.
 */
package com.velderen

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.sun.net.httpserver.HttpServer
import com.velderen.activity.DashboardActivity
import com.velderen.activity.GuidelinesActivity
import com.velderen.activity.LoginRegistrationActivity
import com.velderen.activity.SplashActivity
import com.velderen.utils.LabelUtils
import com.velderen.utils.LoadingDialog
import com.velderen.utils.PrefUtils
import com.velderen.utils.StringEnum
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Runs before every test, so each starts from the same preferences and label set.
     */
    @Before
    fun host() {
        Host.start()
        PrefUtils.initPreference(RuntimeEnvironment.getApplication())
        // Clearing comes before storing the language: it drops a user left by an earlier test, and
        // setting the language id afterwards makes SplashActivity skip the language screen.
        PrefUtils.clearData()
        PrefUtils.putInt("PREF_LANGUAGE_ID", 1)
        var loaded = false
        // The labels arrive through a callback, and loaded flips only in onSuccess, so the wait
        // below ends only once they are stored; a failed load leaves it false.
        LabelUtils.getLabelsFromWeb(RuntimeEnvironment.getApplication(), object : LabelUtils.OnLanguageRetrieved {
            override fun onSuccess() { loaded = true }
            override fun onFailed() {}
        })
        Host.waitFor { loaded }
    }

    /** The login screen as the launcher starts it (a language chosen, nobody signed in). */
    private fun loginScreen(): LoginRegistrationActivity {
        // setup runs SplashActivity.onCreate, which starts the next screen and finishes; with a
        // language and no PREF_USER_INFO that screen must be LoginRegistrationActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginRegistrationActivity::class.java.name, next.component!!.className)
        // Built from the captured intent, so the login screen starts with exactly the extras the
        // launcher gave it.
        return Robolectric.buildActivity(LoginRegistrationActivity::class.java, next).setup().get()
    }

    /** Opens the account form (create, or sign in) from the login options. */
    private fun LoginRegistrationActivity.form(signIn: Boolean) {
        // The sign-in link and the create-account button both lead to a form, and the fragment
        // change they commit is queued.
        findViewById<View>(if (signIn) R.id.txt_sign_in_login_options else R.id.btn_create_account).performClick()
        // Runs the queued transaction now; otherwise the form's fields are not yet in the view
        // tree and findViewById returns null.
        supportFragmentManager.executePendingTransactions()
    }

    /** Types into the form's fields (clearing their errors) and presses its button. */
    private fun LoginRegistrationActivity.submit(vararg fields: Pair<Int, String>) {
        // Fields not named keep their text, so a later call can change just one field. Clearing
        // each named field's error keeps a message from an earlier submit from satisfying the next
        // error check.
        for ((id, text) in fields) findViewById<EditText>(id).apply { setText(text); error = null }
        // Both forms submit through this same button id.
        findViewById<View>(R.id.btn_create_account).performClick()
    }

    /**
     * Null when the field shows no error.
     */
    private fun LoginRegistrationActivity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    private fun started(screen: Activity): Intent {
        var next: Intent? = null
        // Polls because the screen is started only after a network reply. The intent is kept from
        // inside the check because nextStartedActivity removes it from the shadow's queue, so a
        // second call would return null.
        Host.waitFor { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /** The message of the dialog shown last, once it shows one. */
    private fun dialogText(): String {
        // Only a dialog still showing counts, so the message of an earlier, dismissed dialog is
        // never read; android.R.id.message is where the platform alert dialog puts its text.
        val message = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text }
        // Waits for non-empty text, since the dialog appears only after the server or the local
        // checks answer.
        Host.waitFor { !message().isNullOrEmpty() }
        return message().toString()
    }

    /**
     * nanoTime gives each call a new address, so accounts from earlier tests on the same server
     * never collide.
     */
    private fun email() = "acc${System.nanoTime()}@example.com"

    /**
     * Creates the account straight through the API, bypassing the screen, for tests that need an
     * existing user.
     */
    private fun register(email: String) =
        Host.call("api/register", """{"firstname":"Ann","lastname":"Lee","email":"$email","password":"secret1"}""")

    /** Google's sign-in screen answers with the signed-in account; the device holds it with a token for the scopes. */
    private fun signInWithGoogle(screen: LoginRegistrationActivity, email: String) {
        // The Google button starts the sign-in activity for a result; its request intent is kept
        // so the answer can be matched to it.
        screen.findViewById<View>(R.id.btn_login_google).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(SignInHubActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The account the sign-in screen would return, with the email scope.
        val account = GoogleSignInAccount.zaa("1", null, email, "Ann Lee", "Ann", "Lee", null, Long.MAX_VALUE / 2000, "1", setOf(Scope("email")))
        val manager = AccountManager.get(screen)
        // The shadow account manager learns the account's type and the account, then holds a token
        // under the scope string the app asks for, so the app's token lookup for this account
        // returns google-token.
        shadowOf(manager).addAuthenticator(account.account!!.type)
        shadowOf(manager).addAccount(account.account)
        manager.setAuthToken(account.account, StringEnum.Keys.SCOPES.keys, "google-token")
        // Answers the pending request with success and the account, as the sign-in activity would
        // on return.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
    }

    /**
     * Asks the server, with the token the app stored, what it holds for the signed-in user, and
     * returns the data object.
     */
    private fun profile() = Host.call("api/profile", "{}", PrefUtils.getString("PREF_TOKEN"))["data"].asJsonObject

    @Test
    fun createAccountOpensTheUpgradeScreen() {
        val email = email()
        val screen = loginScreen()
        screen.form(false)
        // With every field but the last name filled, the create form is expected to put its error
        // on that field.
        screen.submit(R.id.et_first_name to "Ann", R.id.et_email_address to email, R.id.et_password to "secret1")
        assertEquals("Please enter last name", screen.error(R.id.et_last_name))
        // Only the last name is typed now; the other fields still hold their text from the first
        // submit.
        screen.submit(R.id.et_last_name to "Lee")
        // A successful sign-up is expected to open the upgrade screen with the free-trial extra
        // set, and to store the user both locally and on the server.
        val next = started(screen)
        assertEquals(GuidelinesActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("showfreetrialdialog", false))
        assertEquals(email, PrefUtils.getUserInfo().email)
        assertEquals("Lee", profile()["lastname"].asString)
        // Starting the upgrade screen from that very intent checks that it opens without failing.
        Robolectric.buildActivity(GuidelinesActivity::class.java, next).setup()
    }

    @Test
    fun signInShowsTheServersMessageOnAWrongPasswordThenSignsIn() {
        val email = email()
        // Registered through the API first, so only the password decides each attempt below.
        register(email)
        val screen = loginScreen()
        screen.form(true)
        System.setProperty("api.base", "http://localhost:1/") // the server can't be reached: the screen tells so
        try {
            // The sign-in form reuses et_first_name for the e-mail address.
            screen.submit(R.id.et_first_name to email, R.id.et_password to "secret1")
            assertTrue(dialogText().startsWith("Failed to connect to localhost"))
        } finally {
            // Restored in finally, so a failed assertion above still leaves the real server in
            // place for the next steps and tests.
            System.setProperty("api.base", Host.server.base())
        }
        screen.submit(R.id.et_first_name to email, R.id.et_password to "wrong12")
        // A wrong password brings the server's own message in a dialog.
        assertEquals("These credentials do not match our records.", dialogText())
        // After that failure the e-mail field is expected to be empty, which is why the next
        // submit types it again.
        assertEquals("", screen.findViewById<EditText>(R.id.et_first_name).text.toString())
        screen.submit(R.id.et_first_name to email, R.id.et_password to "secret1")
        // With the right password the upgrade screen opens and the user is stored.
        assertEquals(GuidelinesActivity::class.java.name, started(screen).component!!.className)
        assertEquals(email, PrefUtils.getUserInfo().email)
    }

    @Test
    fun forgotPasswordSendsTheResetLink() {
        val email = email()
        register(email)
        val screen = loginScreen()
        screen.form(true)
        screen.findViewById<TextView>(R.id.txt_forgot_password).performClick()
        // Pressing the forgot-password link shows a dialog with its own e-mail field and send
        // button.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edt_for_pw_email).setText("ann")
        dialog.findViewById<TextView>(R.id.btn_restore_password).performClick()
        // An address without a valid form is refused locally, with a message dialog.
        assertEquals("Enter valid email", dialogText())
        dialog.findViewById<EditText>(R.id.edt_for_pw_email).setText(email)
        dialog.findViewById<TextView>(R.id.btn_restore_password).performClick()
        // A registered address gets the server's confirmation, and the reset dialog is expected to
        // close.
        assertEquals("We have e-mailed your password reset link.", dialogText())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun skipOpensTheDashboardAsAGuest() {
        // Reset first, so the check below passes only if skipping sets the flag.
        app.setIsSkipped(false)
        val screen = loginScreen()
        screen.findViewById<TextView>(R.id.txt_skip).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        assertTrue(app.getIsSkipped())
        assertNull(PrefUtils.getUserInfo())
        // The dashboard must open for a guest who has no stored user.
        Robolectric.buildActivity(DashboardActivity::class.java, next).setup()
    }

    @Test
    fun googleSignInLogsInWithTheAccountsToken() {
        val email = email()
        val screen = loginScreen()
        signInWithGoogle(screen, email)
        // After the Google answer the app is expected to log in to the backend, which then holds
        // the account with provider google and the first name from the account.
        assertEquals(GuidelinesActivity::class.java.name, started(screen).component!!.className)
        assertEquals(email, profile()["email"].asString)
        assertEquals("google", profile()["provider"].asString)
        assertEquals("Ann", profile()["firstname"].asString)
    }

    @Test
    fun facebookSignInLogsInWithTheGraphAnswer() {
        val email = email()
        val screen = loginScreen()
        screen.findViewById<View>(R.id.btn_login_fb).performClick()
        // The request intent carries the login request, which is needed below to build
        // FacebookActivity's answer.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(FacebookActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val loginRequest = request.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable(LoginFragment.EXTRA_REQUEST, LoginClient.Request::class.java)!!
        // The app must ask for the email permission, because its Graph request reads the address.
        assertTrue(loginRequest.permissions.contains("email"))
        // A token for user 42 with the email and public_profile permissions.
        val token = AccessToken("fb-token", FacebookSdk.getApplicationId(), "42", listOf("email", "public_profile"), null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // Graph requests are kept, not sent: graph.facebook.com is not reachable here
        val tasks = mutableListOf<Runnable>()
        val executor = FacebookSdk.getExecutor()
        // Any Graph request started while the result is handled is queued in tasks instead of run;
        // the old executor is restored in finally.
        FacebookSdk.setExecutor { tasks += it }
        try {
            // FacebookActivity's answer: the token, handed to the callback the fragment registered
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(loginRequest, token)))
        } finally {
            FacebookSdk.setExecutor(executor)
        }
        // Each queued task is unwrapped through its this$0 field to the GraphRequestAsyncTask that
        // submitted it. single then demands exactly one me request asking for id, name and email,
        // and fails on none or several.
        val me = tasks.mapNotNull { task -> task.javaClass.declaredFields.find { it.name == "this$0" }?.apply { isAccessible = true }?.get(task) }
            .filterIsInstance<GraphRequestAsyncTask>().flatMap { it.requests }
            .single { it.graphPath == "me" && it.parameters.getString("fields") == "id,name,email" }
        // The request must carry the token from the login result.
        assertEquals("fb-token", me.accessToken!!.token)
        // Calling the request's callback with a JSON body plays the Graph reply; the app is then
        // expected to sign in to the backend with that e-mail and provider facebook.
        me.callback!!.onCompleted(GraphResponse(me, null, "", JSONObject().put("email", email).put("name", "Ann Lee")))
        assertEquals(GuidelinesActivity::class.java.name, started(screen).component!!.className)
        assertEquals(email, profile()["email"].asString)
        assertEquals("facebook", profile()["provider"].asString)
    }

    @Test
    fun formsNameTheFirstWrongFieldAndSendNothing() {
        val screen = loginScreen()
        screen.form(false)
        // Each case is (field to text) to the expected error. Trace: a password of 12345 has five
        // characters, one short of six; a lone space counts as an empty first name.
        val create = listOf(
            R.id.et_first_name to " " to "Please enter first name",
            R.id.et_last_name to "" to "Please enter last name",
            R.id.et_email_address to "" to "Please enter email address",
            R.id.et_email_address to "ann@" to "Enter valid email",
            R.id.et_password to "  " to "Please enter password",
            R.id.et_password to "12345" to "The password must be at least six characters long")
        // Every field is valid, so only the case's field can fail.
        val filled = arrayOf(R.id.et_first_name to "Ann", R.id.et_last_name to "Lee", R.id.et_email_address to email(), R.id.et_password to "secret1")
        for ((field, message) in create) {
            // The case's field comes last and overrides its valid value from filled, since submit
            // types the pairs in order.
            screen.submit(*filled, field)
            assertEquals(message, screen.error(field.first))
        }
        // Switches from the create form to the sign-in form through its link; the sign-in form's
        // e-mail goes in et_first_name.
        screen.findViewById<View>(R.id.txt_sign_in).performClick()
        for ((field, message) in listOf(
            R.id.et_first_name to "" to "Please enter email address",
            R.id.et_first_name to "ann.example.com" to "Enter valid email",
            R.id.et_password to "" to "Please enter password",
            R.id.et_password to "12345" to "The password must be at least six characters long")) {
            screen.submit(R.id.et_first_name to email(), R.id.et_password to "secret1", field)
            assertEquals(message, screen.error(field.first))
        }
        // Lets any queued work run first, so the checks below show that no loading dialog appeared
        // and no screen started: no refused form sent a request.
        Host.settle()
        assertTrue(ShadowDialog.getShownDialogs().none { it is LoadingDialog })
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun createAccountRefusesATakenEmail() {
        val email = email()
        register(email)
        val screen = loginScreen()
        screen.form(false)
        screen.submit(R.id.et_first_name to "Bo", R.id.et_last_name to "Ek", R.id.et_email_address to email, R.id.et_password to "secret2")
        // The server refuses a second account on a registered e-mail. Its message is shown, no
        // screen opens and no user is stored.
        assertEquals("The email has already been taken.", dialogText())
        assertNull(shadowOf(screen).nextStartedActivity)
        assertNull(PrefUtils.getUserInfo())
    }

    /** The user's flags decide the screen after a sign-in, by e-mail and by Google: the backend answers such a user. */
    @Test
    fun flagsDecideTheScreenAfterSignIn() {
        // Port 0 lets the system choose a free port on the loopback address.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        var user = ""
        // The handler reads user when a request arrives, so setting it in the loop changes the
        // next reply; every login answers success with token t.
        http.createContext("/api/login") { exchange ->
            val body = """{"success":true,"message":"ok","data":{"token":"t","user":{"email":"ann@example.com",$user}}}""".toByteArray()
            // The length must be sent before the body is written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        val base = System.getProperty("api.base")
        // Points the app at this server; the finally block restores the old base and stops the
        // server.
        System.setProperty("api.base", "http://127.0.0.1:${http.address.port}/")
        try {
            // Trace: 0,0,1 is a trial user, who gets the upgrade screen with PREF_BASIC false;
            // 0,0,0 opens the dashboard with PREF_BASIC true.
            for ((flags, expected) in listOf(
                "1,0,0" to (DashboardActivity::class.java to false),   // paid
                "0,1,0" to (DashboardActivity::class.java to false),   // free
                "0,0,1" to (GuidelinesActivity::class.java to false),  // in the trial
                "0,0,0" to (DashboardActivity::class.java to true))) { // trial over, not paid: basic
                val (paid, free, trial) = flags.split(",")
                user = """"paiduser":$paid,"free_user":$free,"istrialuser":$trial"""
                // Both sign-in ways must reach /api/login, the only route this server answers, and
                // must pick the same screen.
                for (google in listOf(false, true)) {
                    // Each pass starts from cleared preferences, so the previous pass's sign-in
                    // does not carry over.
                    PrefUtils.clearData()
                    val screen = loginScreen()
                    if (google) signInWithGoogle(screen, "ann@example.com") else {
                        screen.form(true)
                        screen.submit(R.id.et_first_name to "ann@example.com", R.id.et_password to "secret1")
                    }
                    // The message names the case that failed.
                    assertEquals("$flags google=$google", expected.first.name, started(screen).component!!.className)
                    assertEquals("$flags google=$google", expected.second, PrefUtils.getBoolean("PREF_BASIC"))
                }
            }
        } finally {
            System.setProperty("api.base", base)
            http.stop(0)
        }
    }
}
