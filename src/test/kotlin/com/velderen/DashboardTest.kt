/*
 * Tests under Robolectric the screens after sign-in: the dashboard's trial text and offers, the
 * download dialog, the menu with logout and account deletion, the upgrade screen, language change,
 * contact, payment and training detail screens, and fragment counts after recreation. Before each
 * test the backend is started and language 1's labels are fetched from it and stored. signIn
 * registers through the API and writes what the app's sign-up would, while user builds local users
 * whose flags and creation date drive the dashboard. Tests share PrefUtils, app.settingsData and
 * the ServiceUtil singleton, so each test sets what it reads.
 */
package com.velderen

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.velderen.activity.ChangeLanguageActivity
import com.velderen.activity.ContactUsActivity
import com.velderen.activity.DashboardActivity
import com.velderen.activity.GuidelinesActivity
import com.velderen.activity.HistoryActivity
import com.velderen.activity.LoginRegistrationActivity
import com.velderen.activity.MyProfileActivity
import com.velderen.activity.PaymentActivity
import com.velderen.activity.TrainingActivity
import com.velderen.activity.TrainingDetailActivity
import com.velderen.activity.UpdateCardActivity
import com.velderen.fragments.HistoryFragment
import com.velderen.fragments.LoginOptionsFragment
import com.velderen.fragments.MenuFragment
import com.velderen.model.SettingsData
import com.velderen.model.User
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.StringEnum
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * A getter, so each use gets the application Robolectric created for the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        Host.start()
        PrefUtils.initPreference(context)
        // English chosen and its labels loaded, as the first start leaves them
        PrefUtils.putInt("PREF_LANGUAGE_ID", 1)
        // Stores the data part of the label reply as JSON text, in place of the label download a
        // first start would do.
        PrefUtils.putString("PREF_LABELS", Host.call("api/language-text", """{"language_id":1}""")["data"].toString())
    }

    /** Registers a user on the server and stores what the app's sign-up stores; returns (e-mail, token). */
    private fun signIn(): Pair<String, String> {
        val email = "dash${System.nanoTime()}@example.com"
        val data = Host.call("api/register", """{"firstname":"Ann","lastname":"Lee","email":"$email","password":"secret1"}""")
            .getAsJsonObject("data")
        // The stored user, token and PREF_BASIC are what the screens below read for a signed-in
        // user.
        PrefUtils.addUserInfo(Gson().fromJson(data["user"], User::class.java))
        PrefUtils.putString("PREF_TOKEN", data["token"].asString)
        PrefUtils.putBoolean("PREF_BASIC", true)
        return email to data["token"].asString
    }

    /**
     * created_at is set daysAgo days before now, so the dashboard's trial text can be checked for
     * a chosen age.
     */
    private fun user(paid: Int, trial: Int, daysAgo: Long) = User().apply {
        paiduser = paid
        istrialuser = trial
        created_at = LocalDateTime.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }

    /**
     * Every dashboard here is opened with showfreetrialdialog false.
     */
    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java,
        Intent(context, DashboardActivity::class.java).putExtra("showfreetrialdialog", false)).setup().get()

    private fun openMenu(dashboard: DashboardActivity): View {
        // The menu button adds the menu fragment; settle gives its transaction time to run before
        // the fragment's view is read.
        dashboard.findViewById<View>(R.id.img_menu).performClick()
        Host.settle(100)
        // The MenuFragment is registered under the tag DashboardFragment, so that is the tag
        // looked up.
        return (dashboard.supportFragmentManager.findFragmentByTag("DashboardFragment") as MenuFragment).requireView()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Removes the intent from the shadow's queue, so each started screen is read once.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity

    private fun label(key: String) = LabelUtils.getLabel(context, key)

    /**
     * Presses yes in the confirmation dialog shown last.
     */
    private fun clickYes() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_dialog_yes).performClick()

    // J9
    @Test
    fun dashboardShowsTrialDaysAdAndOpensTheTrainings() {
        // A user created just now is in the trial with 7 days left.
        signIn()
        val screen = dashboard()
        assertEquals("Velderen muscle training", screen.text(R.id.txt_title))
        assertEquals("You are enjoying the free advanced features for the next 7 days", screen.text(R.id.txt_days_remaining))
        assertTrue(screen.shown(R.id.cLayoutAdvertisement) && screen.shown(R.id.txtContentAdvance) && !screen.shown(R.id.txtContentBasic))
        assertEquals("Discover everything Velderen Advanced offers", screen.text(R.id.txtContentAdvance))
        assertEquals("Sequential relaxation", screen.text(R.id.txt_btn_sequential_training))
        // Each training button is expected to open TrainingActivity with its own from extra, 1 to
        // 3.
        for ((button, from) in listOf(R.id.btn_muscle_relaxation to "1", R.id.btn_sequential_training to "2", R.id.btn_total_relaxation to "3")) {
            screen.findViewById<View>(button).performClick()
            val next = screen.next()
            assertEquals(TrainingActivity::class.java.name, next.component!!.className)
            assertEquals(from, next.getStringExtra("from"))
        }
        screen.findViewById<View>(R.id.txtContentAdvance).performClick()
        assertEquals("https://www.velderen.com/advanced", screen.next().dataString)
        screen.findViewById<View>(R.id.txt_days_remaining).performClick()
        assertEquals(MyProfileActivity::class.java.name, screen.next().component!!.className)
    }

    // rules: the download dialog follows the stored count, and stops with the screen
    @Test
    fun downloadDialogFollowsTheCountUntilTheScreenCloses() {
        // The download counters live in MySharedPref: 1 of 5 files is done before the screen
        // opens.
        val counts = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE)
        counts.edit().putInt("totalFile", 5).putInt("totalDownloadFile", 1).commit()
        val screen = Robolectric.buildActivity(DashboardActivity::class.java,
            Intent(context, DashboardActivity::class.java).putExtra("showfreetrialdialog", false)).setup()
        // The dialog the dashboard shows for the pending downloads.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        counts.edit().putInt("totalDownloadFile", 2).commit()
        // Two seconds of main-looper time let the dialog's refresh read the new count, 2 of 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(dialog).message.endsWith("File Downloaded : 2/5"))
        // After the screen is destroyed, a new count of 3 must not reach the dialog: the refresh
        // is expected to stop with the screen.
        screen.pause().stop().destroy()
        counts.edit().putInt("totalDownloadFile", 3).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(dialog).message.endsWith("File Downloaded : 2/5"))
    }

    // rules: what the dashboard shows for each kind of user
    @Test
    fun dashboardFollowsTheUsersFlags() {
        val expired = "Your free trial of the advanced features has expired"
        // Pairs of a user and the expected days text; null means the text is hidden. Trace: a
        // trial user created 3 days ago has 7 − 3 = 4 days left, and after 9 days the trial has
        // expired.
        val cases = listOf(
            user(paid = 1, trial = 0, daysAgo = 40) to null,
            user(paid = 0, trial = 1, daysAgo = 3) to "You are enjoying the free advanced features for the next 4 days",
            user(paid = 0, trial = 1, daysAgo = 9) to expired,
            user(paid = 0, trial = 0, daysAgo = 9) to expired,
            null to null,
        )
        for ((user, days) in cases) {
            // A null user clears the preferences, so the dashboard opens for a guest.
            if (user == null) PrefUtils.clearData() else PrefUtils.addUserInfo(user)
            val screen = dashboard()
            assertEquals(days != null, screen.shown(R.id.txt_days_remaining))
            if (days != null) assertEquals(days, screen.text(R.id.txt_days_remaining))
            // the advanced offer for paying and trial users, the basic one once the trial is over and for guests
            val basic = user == null || user.istrialuser == 0 && user.paiduser == 0
            assertEquals(basic, screen.shown(R.id.txtContentBasic))
            assertEquals(!basic, screen.shown(R.id.txtContentAdvance))
            if (basic) assertEquals("Try the advanced features of Velderen", screen.text(R.id.txtContentBasic))
        }
    }

    // J10
    @Test
    fun menuOpensItsEntriesLogsOutAndDeletesTheAccount() {
        val (_, token) = signIn()
        var screen = dashboard()
        var menu = openMenu(screen)
        assertEquals("Logout", menu.text(R.id.txt_logout))
        assertEquals("My account", menu.text(R.id.txt_view_myprofile))
        val entries = listOf(
            R.id.llAccount to MyProfileActivity::class.java.name, R.id.llHistory to HistoryActivity::class.java.name,
            R.id.llChangeLanguage to ChangeLanguageActivity::class.java.name, R.id.llContact to ContactUsActivity::class.java.name,
        )
        // Each menu entry opens its screen.
        for ((entry, activity) in entries) {
            menu.findViewById<View>(entry).performClick()
            assertEquals(activity, screen.next().component!!.className)
        }
        // Help, privacy policy and terms open their web addresses with ACTION_VIEW.
        for ((link, url) in listOf(R.id.llHelp to StringEnum.WebUrls.Help, R.id.txt_privacy_policy2 to StringEnum.WebUrls.PrivacyPolicy,
            R.id.txt_termscond2 to StringEnum.WebUrls.TermsOfUse)) {
            menu.findViewById<View>(link).performClick()
            assertEquals(Intent.ACTION_VIEW to url.url, screen.next().let { it.action to it.dataString })
        }

        menu.findViewById<View>(R.id.llLogout).performClick()
        // Confirming logs out; the wait covers the server call that comes before the screen
        // finishes.
        clickYes()
        Host.waitFor { screen.isFinishing }
        val login = screen.next()
        assertEquals(LoginRegistrationActivity::class.java.name, login.component!!.className)
        // The login screen opens on a cleared task, so going back does not return to the
        // dashboard.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(PrefUtils.contains("PREF_USER_INFO") || PrefUtils.contains("PREF_TOKEN"))
        // Logout drops the user and token but keeps the language and its labels, and the server no
        // longer accepts the old token.
        assertEquals(1, PrefUtils.getInt("PREF_LANGUAGE_ID"))
        assertEquals("Log in", label("log_in"))
        assertFalse(Host.call("api/profile", "{}", token)["success"].asBoolean)

        // A fresh account for the deletion part.
        val (email, _) = signIn()
        screen = dashboard()
        menu = openMenu(screen)
        menu.findViewById<View>(R.id.llDeleteAccount).performClick()
        clickYes()
        Host.waitFor { screen.isFinishing }
        // After deletion a toast confirms it, the login screen opens, the user is removed and the
        // old credentials no longer log in.
        assertEquals("Your account has been deleted.", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginRegistrationActivity::class.java.name, screen.next().component!!.className)
        assertFalse(PrefUtils.contains("PREF_USER_INFO"))
        val login2 = Host.call("api/login", """{"grant_type":"password","username":"$email","password":"secret1"}""")
        assertFalse(login2["success"].asBoolean)
    }

    // rules: a guest's menu
    @Test
    fun guestMenuOffersLogInAndRefusesAccountActions() {
        PrefUtils.clearData()
        val screen = dashboard()
        val menu = openMenu(screen)
        assertEquals("Log in", menu.text(R.id.txt_logout))
        // The unlock entry is hidden for a guest.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.txt_unlock_training).visibility)
        menu.findViewById<View>(R.id.llAccount).performClick()
        // My account is refused with a toast and opens nothing.
        assertEquals("Please sign in to update profile", ShadowToast.getTextOfLatestToast())
        assertNull(screen.next())
        menu.findViewById<View>(R.id.llDeleteAccount).performClick()
        clickYes()
        // Deletion, even when confirmed, only shows a second toast, and the screen stays open.
        Host.waitFor { ShadowToast.shownToastCount() == 2 }
        assertFalse(screen.isFinishing)
        assertNull(screen.next())
        menu.findViewById<View>(R.id.llLogout).performClick() // no confirmation, straight to the login screen
        assertEquals(LoginRegistrationActivity::class.java.name, screen.next().component!!.className)
        assertTrue(screen.isFinishing)
    }

    // J13
    @Test
    fun upgradeScreenBasicGoesToTheDashboardAdvancedToCheckout() {
        signIn()
        val screen = Robolectric.buildActivity(GuidelinesActivity::class.java,
            Intent(context, GuidelinesActivity::class.java).putExtra("showfreetrialdialog", true)).setup().get()
        assertEquals("Basic", screen.text(R.id.btn_basic))
        assertEquals("Advanced", screen.text(R.id.btn_advanced))
        // The upgrade screen lists 9 features.
        assertEquals(9, screen.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        screen.findViewById<View>(R.id.btn_advanced).performClick()
        // Advanced goes to the card screen; Basic goes to the dashboard and closes the upgrade
        // screen.
        assertEquals(UpdateCardActivity::class.java.name, screen.next().component!!.className)
        screen.findViewById<View>(R.id.btn_basic).performClick()
        val next = screen.next()
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        assertTrue(screen.isFinishing)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get()
        assertEquals("Velderen muscle training", dashboard.text(R.id.txt_title))
    }

    /**
     * Opens the language screen from the menu, picks language to by row to − 1 (for 2, the second
     * row), then saves.
     */
    private fun changeLanguage(to: Int): ChangeLanguageActivity {
        val dashboard = dashboard()
        openMenu(dashboard).findViewById<View>(R.id.llChangeLanguage).performClick()
        val intent = dashboard.next()
        assertEquals("Menu", intent.getStringExtra("fromWhere"))
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_languages)
        // The list loads from the server, so the wait needs at least two rows; settle lets the
        // rows be laid out.
        Host.waitFor { (list.adapter?.itemCount ?: 0) >= 2 }
        Host.settle(100)
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, hence the
        // settle above.
        list.findViewHolderForAdapterPosition(to - 1)!!.itemView.performClick()
        screen.findViewById<View>(R.id.btn_save_changes).performClick()
        return screen
    }

    // J19
    @Test
    fun changingTheLanguageFromTheMenuLoadsItsLabelsAndReturnsToTheDashboard() {
        signIn()
        val screen = changeLanguage(2)
        var next: Intent? = null
        // Saving a new language reloads labels over the network, so the next screen has to be
        // awaited.
        Host.waitFor { screen.next()?.also { next = it } != null }
        assertEquals(DashboardActivity::class.java.name, next!!.component!!.className)
        assertEquals(2, PrefUtils.getInt("PREF_LANGUAGE_ID"))
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get()
        // Language 2's labels from this backend carry a [de] prefix, which shows the new labels
        // are in use.
        assertEquals("[de] Velderen muscle training", dashboard.text(R.id.txt_title))
    }

    // rules: a guest goes back to the login screen; the same language only goes back
    @Test
    fun languageChangeSendsAGuestToLoginAndKeepsAnUnchangedChoice() {
        PrefUtils.clearData()
        var screen = changeLanguage(2)
        var next: Intent? = null
        Host.waitFor { screen.next()?.also { next = it } != null }
        // A guest is sent back to the login screen, whose labels are now language 2.
        assertEquals(LoginRegistrationActivity::class.java.name, next!!.component!!.className)
        assertEquals("[de] Log in", label("log_in"))

        // Chooses language 2 again while it is already stored.
        screen = changeLanguage(2)
        Host.waitFor { screen.isFinishing }
        // Waits a little longer to show that no screen starts late: the screen only closes and the
        // language stays.
        Host.settle(500)
        assertNull(screen.next())
        assertEquals(2, PrefUtils.getInt("PREF_LANGUAGE_ID"))
    }

    // J20
    @Test
    fun contactUsShowsItsTextsAndCallsMailsAndOpensTheWebsite() {
        val screen = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        assertEquals("Alex Sample", screen.text(R.id.txt_contact_name))
        assertEquals("+49 30 1234567", screen.text(R.id.txt_call_us_value))
        val expected = listOf(
            R.id.layout_call to (Intent.ACTION_DIAL to "tel:+49 30 1234567"),
            R.id.layout_email to (Intent.ACTION_SENDTO to "mailto:info@velderen.com"),
            R.id.layout_website to (Intent.ACTION_VIEW to "https://www.velderen.com"),
        )
        // Each row starts its action: dial, mail to and view.
        for ((layout, intent) in expected) {
            screen.findViewById<View>(layout).performClick()
            assertEquals(intent, screen.next().let { it.action to it.data.toString() })
        }
    }

    // J21
    @Test
    fun reminderAndTrainingDetailScreensAreRegisteredAndOpen() {
        for (activity in listOf(PaymentActivity::class.java, TrainingDetailActivity::class.java)) {
            // getActivityInfo throws NameNotFoundException for an activity not declared in the
            // manifest, so this loop checks that both are registered.
            context.packageManager.getActivityInfo(ComponentName(context, activity), 0)
        }
        val payment = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        assertEquals("Velderen muscle training", payment.text(R.id.txt_title))
        assertEquals(label("try_seven_days_free"), payment.text(R.id.btn_free))
        // The payment screen's free-trial button opens the dashboard.
        payment.findViewById<View>(R.id.btn_free).performClick()
        assertEquals(DashboardActivity::class.java.name, payment.next().component!!.className)

        // The detail screen reads its header from the ServiceUtil singleton; with 2 it is expected
        // to show the sequential relaxation title at beginner level.
        ServiceUtil.getInstance().trainingDetailActivityHdr = "2"
        val detail = Robolectric.buildActivity(TrainingDetailActivity::class.java).setup().get()
        assertEquals("Sequential relaxation", detail.text(R.id.txt_title))
        assertEquals("Beginner", detail.text(R.id.txt_lvl))
        // relaxation 30, the second voice, the third music: the player and its service read them
        app.settingsData = SettingsData()
        detail.findViewById<Spinner>(R.id.spinner_relaxation_time).setSelection(2)
        // Each picker opens a list dialog, and clickOnItem chooses the item by index.
        for ((choice, item) in listOf(R.id.txt_voice to 1, R.id.txt_music1 to 2)) {
            detail.findViewById<View>(choice).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        }
        detail.findViewById<View>(R.id.img_play).performClick()
        val play = detail.next()
        // Play starts the player with the voice and music indexes as extras, and the settings are
        // expected to hold voice 1 and relaxposition 29.
        assertEquals(listOf(1, 2), listOf("VOICEPOSITION", "MUSICPOSITION").map { play.getIntExtra(it, -1) })
        assertEquals(1 to 29, app.settingsData.voicePosition to app.settingsData.relaxposition)
    }

    // rules: a screen recreated (a rotation) keeps one copy of its fragment
    @Test
    fun historyAndLoginScreensKeepOneFragmentWhenRecreated() {
        for ((screen, fragment) in listOf(HistoryActivity::class.java to HistoryFragment::class.java,
            LoginRegistrationActivity::class.java to LoginOptionsFragment::class.java)) {
            // recreate destroys and rebuilds the activity with saved state; the count of 1 relies
            // on the activities adding their fragment only when savedInstanceState is null.
            val again = Robolectric.buildActivity(screen).setup().recreate().get()
            assertEquals(1, again.supportFragmentManager.fragments.count { fragment.isInstance(it) })
        }
    }
}
