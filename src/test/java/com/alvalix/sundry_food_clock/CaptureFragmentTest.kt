/*
 * Drives the whole attendance flow through the UI under Robolectric. Each run goes from
 * MainActivity's home button through the identification sheet, then the staff code dialog when a
 * code is given, and ends in CaptureFragment with a photo delivered as the camera's result. Every
 * test starts a ClockService that is already logged in and stops it afterwards. The assertions
 * compare the message shown on the capture screen with the records the service kept.
 */
package com.alvalix.sundry_food_clock

import android.graphics.Color
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import clockservice.ClockService
import com.alvalix.sundry_food_clock.data.remote.ApiService
import com.alvalix.sundry_food_clock.ui.capture.AttendancePhoto
import com.alvalix.sundry_food_clock.ui.capture.CaptureFragment
import com.alvalix.sundry_food_clock.ui.identification.IdentificationBottomSheetFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CaptureFragmentTest {

    /**
     * logIn runs before any test, so every clock call carries a login.
     */
    private val service: ClockService = startClockService().apply { logIn() }

    @After
    fun stopService() = service.stop()

    /** From the home screen's button through the sheet's choice to the photo and the message shown. */
    private fun attend(button: Int, staffCode: String?, color: Int): String {
        val activity = launchMain()
        activity.findViewById<Button>(button).performClick()
        idle()
        // The sheet sits in the current fragment's child manager, which is what the sheet's parent
        // cast needs.
        val sheet = activity.currentFragment.childFragmentManager.fragments.filterIsInstance<IdentificationBottomSheetFragment>().single()
        sheet.requireView().findViewById<Button>(if (staffCode == null) R.id.face_btn else R.id.staff_code_btn).performClick()
        idle()
        if (staffCode != null) {
            // The latest dialog is the staff code dialog the sheet's button just opened.
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.staff_code_input).setText(staffCode)
            dialog.findViewById<Button>(R.id.continue_btn).performClick()
            idle()
        }
        val capture = activity.currentFragment as CaptureFragment
        // Checks that the capture screen launched the camera intent as soon as it was created.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        activity.deliverPhoto(photo(color))
        val message = capture.requireView() as TextView
        // Waits until the "sending" text is replaced by a refusal or the service's reply.
        waitUntil { message.text.toString() != activity.getString(R.string.sending) }
        return message.text.toString()
    }

    @Test
    fun clockInAndOutByFace() {
        val apiService = ApiService(context)
        val face = apiService.uploadImage(AttendancePhoto.save(context.cacheDir, photo(Color.RED))).await()!!
        // The face is enrolled before the UI flow, so a later red photo is recognized.
        apiService.enroll("SF003", face).await()

        assertTrue(attend(R.id.clock_in_btn, null, Color.RED).startsWith("Chidi Eze (SF003): clock-in recorded"))
        assertTrue(attend(R.id.clock_out_btn, null, Color.RED).startsWith("Chidi Eze (SF003): clock-out recorded"))
        assertEquals(listOf("clock-in", "clock-out"), service.records.map { it.type })
    }

    @Test
    fun clockInByStaffCode() {
        assertTrue(attend(R.id.clock_in_btn, "SF001", Color.CYAN).startsWith("Ada Obi (SF001): clock-in recorded"))
        assertTrue(service.isClockedIn("SF001"))
    }

    @Test
    fun refusalsAreShown() {
        // This is the unknown code text that CaptureFragment shows when verifyClock answers 404.
        assertEquals("The clock service does not know staff code XX999", attend(R.id.clock_in_btn, "XX999", Color.CYAN))
        attend(R.id.clock_in_btn, "SF002", Color.CYAN)
        // The second clock-in is refused on verifyClock's 200. A refusal never reaches send, which
        // is why only one record exists.
        assertEquals("SF002 is already clocked in", attend(R.id.clock_in_btn, "SF002", Color.CYAN))
        assertEquals(1, service.records.size)
    }
}
