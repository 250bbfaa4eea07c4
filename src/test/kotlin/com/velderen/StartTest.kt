package com.velderen

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velderen.activity.ChangeLanguageActivity
import com.velderen.activity.LoginRegistrationActivity
import com.velderen.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun host() = Host.start()

    @Test
    fun firstStartChoosesALanguageThenShowsTheLoginScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val toLanguage = shadowOf(splash).nextStartedActivity
        assertEquals("Splash", toLanguage.getStringExtra("fromWhere"))
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java, toLanguage).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_languages)
        Host.waitFor { (list.adapter?.itemCount ?: 0) >= 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        screen.findViewById<TextView>(R.id.btn_save_changes).performClick()
        Host.waitFor { shadowOf(screen).nextStartedActivity?.also { println(it) }?.component?.className == LoginRegistrationActivity::class.java.name }
    }
}
