package com.velderen

import com.velderen.activity.ChangeLanguageActivity
import com.velderen.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun firstStartOpensTheLanguageScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ChangeLanguageActivity::class.java.name, next.component!!.className)
        assertEquals("Splash", next.getStringExtra("fromWhere"))
    }
}
