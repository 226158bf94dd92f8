/*
 * Opens the settings destination through the activity's menu and checks three things: the camera
 * radio buttons and the switches write to AppPreference, a reopened settings screen shows the
 * saved camera choices, and both switches turn off after an hour of main-looper time. openSettings
 * asserts the navigation itself, so a test fails at once if the menu does not reach settings.
 */
package com.alvalix.sundry_food_clock

import android.os.Looper
import android.widget.CompoundButton
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private fun openSettings(): MainActivity {
        val activity = launchMain()
        // The menu item is clicked by the settings destination's id, so this relies on the menu
        // item and the destination sharing an id.
        shadowOf(activity).clickMenuItem(R.id.SettingsFragment)
        idle()
        assertEquals(R.id.SettingsFragment, activity.navHost.navController.currentDestination!!.id)
        return activity
    }

    /**
     * CompoundButton covers both the radio buttons and the switches, so one helper serves both
     * kinds.
     */
    private fun MainActivity.button(id: Int) = findViewById<CompoundButton>(id)

    @Test
    fun cameraChoicesAreSavedAndRestored() {
        var activity = openSettings()
        activity.button(R.id.attendance_radio_back_camera).performClick()
        activity.button(R.id.enrollment_radio_back_camera).performClick()
        assertEquals("BackCamera", AppPreference(context).attendanceCameraChoice())
        assertEquals("BackCamera", AppPreference(context).enrollmentCameraChoice())

        // Settings are reopened in a newly launched activity, so the checked states must come from
        // the saved preferences rather than from the first screen's views.
        activity = openSettings()
        assertTrue(activity.button(R.id.attendance_radio_back_camera).isChecked)
        assertFalse(activity.button(R.id.attendance_radio_selfie_camera).isChecked)
        assertTrue(activity.button(R.id.enrollment_radio_back_camera).isChecked)
    }

    @Test
    fun switchesAreSavedAndTurnOffAfterAnHour() {
        val activity = openSettings()
        activity.button(R.id.manual_verification_switch).performClick()
        activity.button(R.id.offline_mode_switch).performClick()
        val appPreference = AppPreference(context)
        assertTrue(appPreference.manualVerification())
        assertTrue(appPreference.offlineMode())

        // Looper time is advanced in two steps. At 59 minutes offline mode must still be on; one
        // more minute, 60 in all, must turn both switches off, which pins the reset to the hour
        // mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59))
        assertTrue(appPreference.offlineMode())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertFalse(appPreference.manualVerification())
        assertFalse(appPreference.offlineMode())
    }
}
