package com.alvalix.sundry_food_clock

import android.graphics.Color
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import clockservice.ClockService
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_food_clock.ui.capture.AttendancePhoto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineClockInTest {

    /**
     * Made in the constructor, so JUnit's one instance per test method gives each test a fresh
     * server on its own port; startClockService passes that port to the networking shadow.
     */
    private val service: ClockService = startClockService()
    /**
     * A getter, so each use builds a new AppPreference over the current test's Application.
     */
    private val appPreference get() = AppPreference(context)

    @After
    fun stopService() = service.stop()

    private fun openOfflineCapture(): MainActivity {
        // Offline mode and the lost network are both set before launch, so the home screen starts
        // offline and clock-in opens the offline capture screen.
        appPreference.saveOfflineMode(true)
        setNetworkConnected(false)
        val activity = launchMain()
        activity.findViewById<Button>(R.id.clock_in_btn).performClick()
        idle()
        return activity
    }

    @Test
    fun clockInsAreKeptWithoutReachingTheService() {
        val activity = openOfflineCapture()
        // Two staff codes, each with its own photo colour. The kept message is expected to name
        // the last one, SF002.
        for ((staffCode, color) in listOf("SF001" to Color.RED, "SF002" to Color.BLUE)) {
            activity.findViewById<EditText>(R.id.staff_code_input).setText(staffCode)
            activity.findViewById<Button>(R.id.take_photo_btn).performClick()
            // Answers the photo request that the take-photo click started, with the bitmap as the
            // result's data extra.
            activity.deliverPhoto(photo(color))
        }
        assertEquals(
            "Clock-in of SF002 kept; it will sync when the network is available",
            activity.findViewById<TextView>(R.id.offline_message).text.toString()
        )
        // Both clock-ins are expected to be kept, in capture order.
        assertEquals(listOf("SF001", "SF002"), appPreference.offlineClockIns().map { it.staffCode })
        // Gives any stray request time to reach the server before checking that it recorded
        // nothing; an empty list only shows that nothing arrived within this pause.
        Thread.sleep(300)
        assertTrue(service.records.isEmpty())
    }

    @Test
    fun keptClockInsSyncWhenHomeResumesWithNetwork() {
        // Seeds two kept clock-ins directly, each with a photo saved under filesDir and a fixed
        // time, without going through the capture screen.
        for ((staffCode, time) in listOf("SF001" to "2026-12-12 07:55:10", "SF003" to "2026-12-12 08:01:44")) {
            val file = AttendancePhoto.save(context.filesDir, photo(Color.GREEN))
            appPreference.saveOfflineClockIn(AppPreference.OfflineClockIn(staffCode, file.path, time))
        }
        setNetworkConnected(true)
        launchMain()
        // waitUntil keeps idling the main looper while the sync runs, and gives false if the kept
        // list is still not empty after five seconds.
        assertTrue(waitUntil { appPreference.offlineClockIns().isEmpty() })
        // Compared as a set, so the order in which the two records arrive is not asserted; the
        // times must be the kept ones, not the moment of syncing.
        assertEquals(
            setOf("SF001" to "2026-12-12 07:55:10", "SF003" to "2026-12-12 08:01:44"),
            service.records.map { it.staffCode to it.time }.toSet()
        )
    }

    @Test
    fun emptyStaffCodeShowsTheErrorAndKeepsNothing() {
        val activity = openOfflineCapture()
        // No staff code has been typed before the photo button is pressed.
        activity.findViewById<Button>(R.id.take_photo_btn).performClick()
        assertEquals("Enter your staff code", activity.findViewById<EditText>(R.id.staff_code_input).error)
        // No camera request may have been started; nextStartedActivityForResult is null when none
        // was, hence the safe calls.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult?.intent?.action)
        assertTrue(appPreference.offlineClockIns().isEmpty())
    }
}
