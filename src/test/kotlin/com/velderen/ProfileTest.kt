/*
 * Robolectric tests for the signed-in account screens: profile editing and its field checks,
 * password change, account deletion, plan details, card update, subscription cancel, and the
 * session history. Each test registers a fresh user through Host.call against the server that
 * Host.start brings up before it. signIn then fills PrefUtils the way the app's sign-in does.
 * Activities are built with Robolectric and driven by clicks and typed text. Navigation is
 * followed through shadowOf(...).nextStartedActivity. Results are checked on screen (field errors,
 * toasts, alert text) and again on the server through its API, for example by logging in or
 * listing sessions.
 */
package com.velderen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.stripe.android.view.CardInputWidget
import com.velderen.adapters.HistoryAdapter
import com.velderen.activity.DashboardActivity
import com.velderen.activity.GuidelinesActivity
import com.velderen.activity.HistoryActivity
import com.velderen.activity.LoginRegistrationActivity
import com.velderen.activity.MyProfileActivity
import com.velderen.activity.PlanDetailsActivity
import com.velderen.activity.UpdateCardActivity
import com.velderen.model.User
import com.velderen.utils.PrefUtils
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
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * The Robolectric application, used to build intents and to initialise PrefUtils.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every user here registers with this password. The first test changes it to "secret22", so
     * any login after that change has to use the new value.
     */
    private val password = "secret1"

    /**
     * Runs before each test, so every test has the server it calls. Each test's own signIn then
     * wipes and refills the preferences.
     */
    @Before
    fun host() = Host.start()

    @Test
    fun myAccountLoadsEditsChangesThePasswordAndDeletes() {
        // The email is used to check the loaded profile and to log in again later. The token
        // authorises direct server calls made for this user.
        val (email, token) = signIn()
        // A subscription is needed before deletion, because deleting first cancels it.
        // deleteCancelsTheSubscriptionFirstAndStopsWhenThatIsRefused shows that a refused cancel
        // stops the deletion. nanoTime gives each call its own booking number.
        subscribe(token, "B${System.nanoTime()}")
        val profile = openProfile()
        // The profile screen loads the registered email into the email field.
        assertEquals(email, profile.text(R.id.edtEmailName))
        // A blank first name is caught on the screen and shown as a field error.
        profile.type(R.id.edtFirstName, "")
        profile.click(R.id.tvSaveChanges)
        assertEquals("Please enter first name", profile.findViewById<EditText>(R.id.edtFirstName).error)
        profile.type(R.id.edtFirstName, "Greta")
        // All three password fields are filled, with a new password of eight characters, so this
        // save also changes the password.
        profile.type(R.id.edtCurrentPassword, password)
        profile.type(R.id.edtNewPassword, "secret22")
        profile.type(R.id.edtConfirmPassword, "secret22")
        profile.click(R.id.tvSaveChanges)
        // The success toast is the only sign that the server accepted the update, so the test
        // waits for it before checking anything.
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "Profile updated successfully" }
        // After a successful save the new-password field is emptied.
        assertEquals("", profile.text(R.id.edtNewPassword))
        // The check goes through the server: a login with the new password works and returns the
        // edited first name.
        assertEquals("Greta", login(email, "secret22")["user"].asJsonObject["firstname"].asString)

        profile.click(R.id.btnDeleteAccount)
        // Confirms the delete dialog. Choosing "no" leaves the account alone, as the later delete
        // test shows.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_dialog_yes).performClick()
        // Waits for deletion to finish; the first intent the profile starts is taken as the
        // result.
        val next = waitForStart(profile)
        assertEquals(LoginRegistrationActivity::class.java.name, next.component!!.className)
        assertEquals("Your account has been deleted.", ShadowToast.getTextOfLatestToast())
        // Deleting removes the stored user but keeps the chosen language.
        assertFalse(PrefUtils.contains("PREF_USER_INFO"))
        assertTrue(PrefUtils.contains("PREF_LANGUAGE_ID"))
        // The last password no longer logs in, so the account is gone on the server.
        assertFalse(Host.call("api/login", loginBody(email, "secret22"))["success"].asBoolean)
    }

    @Test
    fun planDetailsShowsTheBookingThenCardUpdateStopsAtStripeAndCancelEndsIt() {
        val (email, token) = signIn()
        val bookingNo = "B${System.nanoTime()}"
        subscribe(token, bookingNo)
        // The user is stored again after subscribing so that the app sees the paid state. In
        // upgradeButtonFollowsThePlan, a user who is not basic and has paiduser 1 makes the button
        // read "My subscription".
        storeUser(login(email, password))
        val profile = openProfile()
        assertEquals("My subscription", profile.text(R.id.tvupgrade))
        profile.click(R.id.tvupgrade)
        val toPlan = shadowOf(profile).nextStartedActivity
        assertEquals(PlanDetailsActivity::class.java.name, toPlan.component!!.className)

        // The activity is built from the captured intent so that it gets whatever extras the
        // profile put in.
        val plan = Robolectric.buildActivity(PlanDetailsActivity::class.java, toPlan).setup().get()
        // The booking is fetched in the background. The booking number that subscribe stored shows
        // up once the fetch has landed.
        Host.waitFor { plan.text(R.id.txt_booking_id_val) == bookingNo }
        // Dates are shown as MM/dd/yyyy. The next bill date is one calendar month after today.
        // Calendar.add clamps the day, so a start on 01/31/2025 expects 02/28/2025.
        val day = SimpleDateFormat("MM/dd/yyyy")
        assertEquals(day.format(Date()), plan.text(R.id.txt_started_on_val))
        assertEquals(day.format(Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.time), plan.text(R.id.txt_next_bill_date_val))
        assertEquals("active", plan.text(R.id.txt_status_val))

        plan.click(R.id.btn_card_details)
        val toCard = shadowOf(plan).nextStartedActivity
        val card = Robolectric.buildActivity(UpdateCardActivity::class.java, toCard).setup().get()
        // An empty card widget is refused on the screen with a toast before any network call.
        card.click(R.id.button_checkout_order)
        assertEquals("Card details must be valid.", ShadowToast.getTextOfLatestToast())
        card.findViewById<CardInputWidget>(R.id.cardInputWidget).apply {
            setCardNumber("4242424242424242"); setExpiryDate(12, 2040); setCvcCode("123")
        }
        card.click(R.id.button_checkout_order)
        // Stripe's createCardToken needs api.stripe.com: offline it fails and the screen asks to try again
        Host.waitFor(60000) { ShadowToast.getTextOfLatestToast() == "Please try again" }

        // Cancelling from the plan screen leads to the dashboard.
        plan.click(R.id.btn_cancel_subscription)
        val next = waitForStart(plan)
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        // getBooleanExtra defaults to true here, so this passes only if the extra was put in as
        // false.
        assertFalse(next.getBooleanExtra("showfreetrialdialog", true))
        assertEquals("Subscription cancelled", ShadowToast.getTextOfLatestToast())
        // After cancelling, the stored preferences mark the user as basic and no longer paid.
        assertTrue(PrefUtils.getBoolean("PREF_BASIC"))
        assertEquals(0, PrefUtils.getUserInfo().paiduser)
        // The server confirms it: the booking lookup now reports failure.
        assertFalse(Host.call("api/booking", "{}", token)["success"].asBoolean)
    }

    @Test
    fun historyListsRemovesOneAndClearsAll() {
        val (_, token) = signIn()
        // Three sessions, created oldest first, with statuses 1, 0 and 2. The list is expected in
        // the reverse order, newest first.
        for ((name, status) in listOf("Beginner 1" to 1, "Expert 2" to 0, "Evening" to 2)) {
            Host.call("api/create-user-session", """{"duration":"12:00","noofmuscle":"16","status":"$status","sessionname":"$name","ActualMuscleWorkByUser":"9"}""", token)
        }
        val history = Robolectric.buildActivity(HistoryActivity::class.java, Intent(context, HistoryActivity::class.java)).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.recycler_view)
        // The history is fetched in the background, so the test waits for all three rows.
        Host.waitFor { list.adapter!!.itemCount == 3 }
        // rows are read as the adapter binds them (only the first rows fit on Robolectric's screen)
        val adapter = list.adapter as HistoryAdapter
        // A fresh holder is created and bound for position i. This reads rows that were never laid
        // out, without scrolling.
        fun row(i: Int, id: Int) = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Evening", "Expert 2", "Beginner 1"), (0..2).map { row(it, R.id.txt_lvl) })
        // Status decides the text. Status 2 ("Evening") shows "App closed". Status 0 and status 1
        // show the duration, for example "Duration 12:00".
        assertEquals(listOf("App closed", "Duration 12:00", "Duration 12:00"), (0..2).map { row(it, R.id.textView13) })
        // Only status 1 ("Beginner 1") counts as Complete; statuses 0 and 2 both read Incomplete.
        assertEquals(listOf("Incomplete", "Incomplete", "Complete"), (0..2).map { row(it, R.id.txt_time_session) })
        assertTrue(row(0, R.id.txt_date_time).startsWith(SimpleDateFormat("MM/dd/yyyy").format(Date())))
        // Row 2 is the oldest session. It shows noofmuscle 16 and ActualMuscleWorkByUser 9 from
        // its request.
        assertEquals("Total muscles: 16", row(2, R.id.txt_muscle_count))
        assertEquals("Worked muscles: 9", row(2, R.id.txt_w_muscle_count))

        // Lets the list lay out, so that findViewHolderForAdapterPosition(1) returns a holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Position 1 is "Expert 2", the middle session.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.txtRemove).performClick()
        Host.waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Evening", "Beginner 1"), (0..1).map { row(it, R.id.txt_lvl) })
        // The server's own list matches, so the removal reached the backend.
        assertEquals(listOf("Evening", "Beginner 1"), sessions(token))

        history.click(R.id.txt_clear_history)
        // Clearing empties the list and shows a confirmation alert. Both must hold before the wait
        // ends.
        Host.waitFor { list.adapter!!.itemCount == 0 && alertText() == "History cleared." }
        assertEquals(listOf<String>(), sessions(token))
    }

    @Test
    fun profileChecksItsFieldsBeforeSendingAndTheServerRefusesAWrongCurrentPassword() {
        val (email, _) = signIn()
        val profile = openProfile()
        // Types all six fields and resets each field's error first, so an error left by an earlier
        // attempt cannot satisfy the next assertion. It returns the error of the one field the
        // case is about.
        fun attempt(first: String, last: String, mail: String, current: String, new: String, confirm: String, field: Int): CharSequence? {
            listOf(R.id.edtFirstName, R.id.edtLastName, R.id.edtEmailName, R.id.edtCurrentPassword, R.id.edtNewPassword, R.id.edtConfirmPassword)
                .zip(listOf(first, last, mail, current, new, confirm)).forEach { (id, text) -> profile.type(id, text); profile.findViewById<EditText>(id).error = null }
            profile.click(R.id.tvSaveChanges)
            return profile.findViewById<EditText>(field).error
        }
        // A last name of a single space is refused as if it were empty.
        assertEquals("Please enter last name", attempt("Eva", " ", email, "", "", "", R.id.edtLastName))
        assertEquals("Please enter email address", attempt("Eva", "Berg", "", "", "", "", R.id.edtEmailName))
        assertEquals("Enter valid email", attempt("Eva", "Berg", "eva@", "", "", "", R.id.edtEmailName))
        // A current password with no new password asks for the new one.
        assertEquals("Please enter new password", attempt("Eva", "Berg", email, password, "", "", R.id.edtNewPassword))
        // A new password without the current one asks for the current one.
        assertEquals("Please enter current password", attempt("Eva", "Berg", email, "", "secret22", "secret22", R.id.edtCurrentPassword))
        assertEquals("Please enter confirm password", attempt("Eva", "Berg", email, password, "secret22", "", R.id.edtConfirmPassword))
        // "short" has five characters, one less than the minimum of six.
        assertEquals("The password must be at least six characters long", attempt("Eva", "Berg", email, password, "short", "short", R.id.edtNewPassword))
        assertEquals("The passwords do not match", attempt("Eva", "Berg", email, password, "secret22", "secret23", R.id.edtConfirmPassword))
        // None of the cases above got past the screen. A login with the original password still
        // returns the first name given at registration.
        Host.settle()
        assertEquals("Anna", login(email, password)["user"].asJsonObject["firstname"].asString)

        // Every field is valid here, so the request reaches the server, which refuses the wrong
        // current password. The field error this returns is not checked.
        attempt("Eva", "Berg", email, "wrong-one", "secret22", "secret22", R.id.edtConfirmPassword)
        Host.waitFor { alertText() == "The current password is incorrect." }
        // After the refusal the save button can be pressed again.
        assertTrue(profile.findViewById<View>(R.id.tvSaveChanges).isClickable)
        assertEquals("Anna", login(email, password)["user"].asJsonObject["firstname"].asString)
    }

    @Test
    fun upgradeButtonFollowsThePlan() {
        signIn()
        // Sets the basic flag and the stored user's paiduser and istrialuser, opens a new profile,
        // taps upgrade, and returns the button text with the started activity.
        fun profileFor(basic: Boolean, paid: Int, trial: Int): Pair<String, String> {
            PrefUtils.putBoolean("PREF_BASIC", basic)
            PrefUtils.addUserInfo(PrefUtils.getUserInfo().apply { paiduser = paid; istrialuser = trial })
            val profile = Robolectric.buildActivity(MyProfileActivity::class.java, Intent(context, MyProfileActivity::class.java)).setup().get()
            profile.click(R.id.tvupgrade)
            return profile.text(R.id.tvupgrade) to shadowOf(profile).nextStartedActivity.component!!.className
        }
        val guidelines = GuidelinesActivity::class.java.name
        val plan = PlanDetailsActivity::class.java.name
        // In these four cases the label reads "My subscription" only when the user is not basic
        // and paiduser is 1. The screen opened depends on paiduser alone: 0 opens guidelines and 1
        // opens the plan details.
        assertEquals("Upgrade to premium" to guidelines, profileFor(basic = false, paid = 0, trial = 1))
        assertEquals("Upgrade to premium" to guidelines, profileFor(basic = true, paid = 0, trial = 0))
        assertEquals("My subscription" to plan, profileFor(basic = false, paid = 1, trial = 0))
        assertEquals("Upgrade to premium" to plan, profileFor(basic = true, paid = 1, trial = 0))
    }

    @Test
    fun deleteCancelsTheSubscriptionFirstAndStopsWhenThatIsRefused() {
        val (email, token) = signIn()
        subscribe(token, "B${System.nanoTime()}")
        val profile = openProfile()
        profile.click(R.id.btnDeleteAccount)
        // Choosing "no" closes the dialog and starts nothing.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_dialog_no).performClick()
        // The subscription is cancelled on the server directly. The app's own cancel-before-delete
        // then finds nothing to cancel.
        Host.call("api/cancel-subscription", "{}", token)
        profile.click(R.id.btnDeleteAccount)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_dialog_yes).performClick()
        Host.waitFor { alertText() == "No subscription found." }
        // The server's refusal is shown as an alert, the screen does not move on, and the account
        // still logs in.
        assertNull(shadowOf(profile).nextStartedActivity)
        assertTrue(login(email, password).has("token"))
    }

    @Test
    fun guestAndAUserWithoutSubscriptionAreRefused() {
        signIn()
        // Clearing the data removes the stored user, so the profile opens as a guest.
        PrefUtils.clearData()
        val guest = Robolectric.buildActivity(MyProfileActivity::class.java, Intent(context, MyProfileActivity::class.java)).setup().get()
        assertEquals("Please sign in to update profile", ShadowToast.getTextOfLatestToast())
        // A guest cannot delete, so the delete button is hidden.
        assertEquals(View.GONE, guest.findViewById<View>(R.id.btnDeleteAccount).visibility)
        Robolectric.buildActivity(HistoryActivity::class.java, Intent(context, HistoryActivity::class.java)).setup()
        Host.waitFor { alertText() == "Please sign in to continue." }

        // A new user with no subscription, so the plan details lookup is refused.
        signIn()
        val plan = Robolectric.buildActivity(PlanDetailsActivity::class.java, Intent(context, PlanDetailsActivity::class.java)).setup().get()
        Host.waitFor { alertText() == "No subscription found." }
        ShadowDialog.getLatestDialog().dismiss()
        plan.click(R.id.btn_cancel_subscription)
        // Checked right after the click, without waiting.
        assertEquals("Something went wrong", alertText())
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Returns the message of the latest dialog only when that dialog is an AlertDialog that is
     * still showing, and null otherwise. A wait that compares it to a string therefore stays false
     * while no alert is up.
     */
    private fun alertText() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun waitForStart(activity: Activity): Intent {
        var next: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns. The intent is therefore
        // kept inside the predicate, because asking again would give the next intent or null.
        Host.waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /** Registers a new user through the server and stores what the app's sign-in stores. */
    private fun signIn(): Pair<String, String> {
        // nanoTime makes each registration use an email no earlier test has taken.
        val email = "prof${System.nanoTime()}@example.com"
        val data = Host.call("api/register", """{"client_id":"c","client_secret":"s","firstname":"Anna","lastname":"Berg",
            "email":"$email","password":"$password","source":"android","language_id":1}""")["data"].asJsonObject
        PrefUtils.initPreference(context)
        // Clearing after init removes whatever an earlier test stored. The language, the labels
        // and the user are then written fresh.
        PrefUtils.clearData()
        PrefUtils.putInt("PREF_LANGUAGE_ID", 1)
        // The labels for language 1 are fetched from the server and stored as their JSON text.
        PrefUtils.putString("PREF_LABELS", Host.call("api/language-text", """{"language_id":1}""")["data"].toString())
        storeUser(data)
        // A new user is stored as not basic.
        PrefUtils.putBoolean("PREF_BASIC", false)
        return email to data["token"].asString
    }

    private fun storeUser(data: JsonObject) {
        // The server's user JSON becomes a User through Gson; the token is stored beside it.
        PrefUtils.addUserInfo(Gson().fromJson(data["user"], User::class.java))
        PrefUtils.putString("PREF_TOKEN", data["token"].asString)
    }

    private fun openProfile(): MyProfileActivity {
        val profile = Robolectric.buildActivity(MyProfileActivity::class.java, Intent(context, MyProfileActivity::class.java)).setup().get()
        // The profile is ready once the registered first name has loaded and the latest dialog has
        // closed.
        Host.waitFor { profile.text(R.id.edtFirstName) == "Anna" && !ShadowDialog.getLatestDialog().isShowing }
        return profile
    }

    /** The billing stand-in takes a subscription only while payments are switched on. */
    private fun subscribe(token: String, bookingNo: String) {
        // Payments are switched on only for this one call. The finally switches them off again
        // even if the assertion fails, so later calls see them off.
        Host.server.setPaymentsEnabled(true)
        try {
            assertTrue(Host.call("api/store-subscription", """{"bookingno":"$bookingNo","stripeToken":"tok_test"}""", token)["success"].asBoolean)
        } finally {
            Host.server.setPaymentsEnabled(false)
        }
    }

    private fun loginBody(email: String, password: String) = """{"grant_type":"password","username":"$email","password":"$password"}"""
    private fun login(email: String, password: String) = Host.call("api/login", loginBody(email, password))["data"].asJsonObject
    /**
     * Returns only the session names, in the order the server lists them.
     */
    private fun sessions(token: String) = Host.call("api/get-user-session", "{}", token)["data"].asJsonArray.map { it.asJsonObject["sessionname"].asString }
}
