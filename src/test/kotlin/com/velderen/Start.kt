/*
 * Launches the manifest's SplashActivity. It follows each intent that the current activity starts
 * by building the next activity from that intent and letting the host settle. When an activity
 * starts nothing, it prints that screen's class name and every non-blank text that is shown.
 */
package com.velderen

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velderen.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start (README), not a test: launches the manifest's launcher and prints the screen it reaches. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Host.start()
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            // nextStartedActivity returns null once the current screen has started nothing, which
            // ends the walk.
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            Host.settle(2000)
        }
        println("Screen: " + activity.javaClass.simpleName)
        texts(activity.window.decorView).forEach { println("  " + it) }
    }

    /**
     * Walks the view tree depth first. A hidden view is skipped along with all its children.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
