/*
 * Robolectric tests for the app's start. On a first launch the splash opens the language screen,
 * and saving a choice stores its id and shows the login screen with that language's labels. A
 * stored language that is no longer listed still lets the user pick one. Two requests on one
 * ApiCall each reach their own listener. A failed voice sync leaves the language screen usable for
 * another save. On later launches, the splash goes to the dashboard or the login screen depending
 * on whether a user is stored. tap sends real touch events, so a tap only lands on a view that has
 * been laid out.
 */
package com.velderen

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velderen.activity.ChangeLanguageActivity
import com.velderen.activity.DashboardActivity
import com.velderen.activity.LoginRegistrationActivity
import com.velderen.activity.SplashActivity
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.model.User
import com.velderen.utils.FileUtils
import com.velderen.utils.PrefUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun host() = Host.start()

    @Test
    fun firstStartChoosesALanguageThenShowsTheLoginScreenInIt() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no language stored, the splash opens the language screen and tags the intent
        // fromWhere = "Splash".
        val toLanguage = shadowOf(splash).nextStartedActivity
        assertEquals("Splash", toLanguage.getStringExtra("fromWhere"))
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java, toLanguage).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_languages)
        // Waits for at least two languages to load, then idles so the rows get laid out and
        // holders exist.
        Host.waitFor { (list.adapter?.itemCount ?: 0) >= 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Position 1 is the language whose id, 2, is checked below. Its labels then drive the
        // login screen's skip text.
        tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.radio_language)) // the language's name
        tap(screen.findViewById(R.id.btn_save_changes))
        var next: android.content.Intent? = null
        // The intent is kept inside the predicate because nextStartedActivity removes the intent
        // it returns.
        Host.waitFor { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginRegistrationActivity::class.java.name, next!!.component!!.className)
        assertEquals(2, PrefUtils.getInt("PREF_LANGUAGE_ID"))
        val login = Robolectric.buildActivity(LoginRegistrationActivity::class.java, next).setup().get()
        assertEquals("[de] Skip", login.findViewById<TextView>(R.id.txt_skip).text.toString())
    }

    @Test
    fun aLanguageIsChosenWhenTheListHoldsNoneOfTheStoredOne() {
        PrefUtils.initPreference(RuntimeEnvironment.getApplication())
        PrefUtils.putInt("PREF_LANGUAGE_ID", 3) // a language the backend no longer lists
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChangeLanguageActivity::class.java).putExtra("fromWhere", "Menu")).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_languages)
        Host.waitFor { (list.adapter?.itemCount ?: 0) >= 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.radio_language))
        // Even though the stored id matches no row, the tapped row ends up checked.
        assertTrue(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<RadioButton>(R.id.radio_language).isChecked)
    }

    /** The labels' and the voice catalogue's requests on one ApiCall at once: each answer reaches its own listener. */
    @Test
    fun eachRequestOfOneApiCallAnswersItsOwnListener() {
        PrefUtils.initPreference(RuntimeEnvironment.getApplication())
        // Both requests below are made for language 2.
        PrefUtils.putInt("PREF_LANGUAGE_ID", 2)
        val answers = mutableMapOf<String, JSONObject>()
        // Records each parsed answer under its own name. Failures are ignored, so the wait ends
        // only once both requests have succeeded.
        fun to(name: String) = object : OnApiResponse {
            override fun onSuccess(response: String) { answers[name] = JSONObject(response) }
            override fun onFailed(response: String) {}
        }
        val api = ApiCall(RuntimeEnvironment.getApplication())
        api.getLanguageText(to("labels"))
        api.getAllMusicAudio(to("voices"))
        Host.waitFor { answers.size == 2 }
        // The labels answer has to carry the labels for language 2, not the voice catalogue.
        assertEquals("[de] Skip", answers["labels"]!!.getJSONObject("data").getString("skip"))
        assertTrue(answers["voices"]!!.getJSONArray("data").getJSONObject(0).getString("name").startsWith("v21"))
    }

    @Test
    fun aFailedVoiceSyncFreesTheLanguageScreenForAnotherTry() {
        // Clears the stored voice map, so that saving has to sync the voices again.
        FileUtils.mapVoiceFiles = null
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChangeLanguageActivity::class.java).putExtra("fromWhere", "Splash")).setup().get()
        Host.waitFor { (screen.findViewById<RecyclerView>(R.id.recycler_languages).adapter?.itemCount ?: 0) >= 2 }
        // The base is changed only after the list has loaded. Only the save's requests therefore
        // go to the unreachable address, and finally restores the server's base.
        System.setProperty("api.base", "http://127.0.0.1:1/") // the network fails
        try {
            screen.findViewById<View>(R.id.btn_save_changes).performClick()
            // One toast reports the failed sync.
            Host.waitFor { ShadowToast.shownToastCount() == 1 }
        } finally {
            System.setProperty("api.base", Host.server.base())
        }
        // The progress dialog is closed after the failure, so the second save with the normal base
        // goes on to the login screen.
        assertFalse(screen.prosessDialog!!.isShowing)
        screen.findViewById<View>(R.id.btn_save_changes).performClick()
        var next: Intent? = null
        Host.waitFor { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginRegistrationActivity::class.java.name, next!!.component!!.className)
    }

    /** A finger's tap on [view]'s middle, sent to its window as on a device: it misses a view laid out 0 x 0. */
    private fun tap(view: View) {
        // The window position plus half the width and height gives the view's centre. For a 0 x 0
        // view that is just its corner.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        // DOWN and then UP at the same point, 50 ms apart, count as a tap. Idling the main looper
        // runs the click handler the UP posts.
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun laterStartsGoToTheDashboardWhenSignedInElseToTheLoginScreen() {
        PrefUtils.initPreference(org.robolectric.RuntimeEnvironment.getApplication())
        PrefUtils.putInt("PREF_LANGUAGE_ID", 1)
        // Each call builds a new splash and returns the class it starts.
        fun next() = shadowOf(Robolectric.buildActivity(SplashActivity::class.java).setup().get()).nextStartedActivity.component!!.className
        assertEquals(LoginRegistrationActivity::class.java.name, next())
        // Any stored user sends the splash to the dashboard, even an empty User().
        PrefUtils.addUserInfo(User())
        assertEquals(DashboardActivity::class.java.name, next())
    }
}
