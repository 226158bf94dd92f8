package com.alvalix.sundry_food_clock

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): runs MainActivity in Robolectric, its host here, against the
 * clock service stand-in, and prints what the home screen shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * A view that is not visible hides its whole subtree; children are visited in order, depth
     * first.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val service = startClockService()
        val activity = launchMain()
        println("== ${activity.title} (clock service stand-in on 127.0.0.1:${service.port})")
        // Blank texts are dropped so that only readable labels are printed.
        texts(activity.window.decorView).filter { it.isNotBlank() }.forEach { println("| $it") }
        service.stop()
    }
}
