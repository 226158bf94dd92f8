/*
 * Drives MainActivity's home screen under Robolectric and checks where the clock-in, clock-out and
 * offline/online toggle buttons lead. The outcome depends on the offline-mode preference, device
 * location and network state, which each test sets through AppPreference or Robolectric shadows
 * before the click that reads them. Each test starts a fresh activity with launchMain and clicks
 * through the click helper, which drains the main looper. That way navigation, dialogs, sheets and
 * toasts have settled before the assertions read the nav controller's destination, the latest
 * dialog or toast, or the intent the activity started.
 */
package com.alvalix.sundry_food_clock

import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_food_clock.ui.dialog.StaffCodeDialog
import com.alvalix.sundry_food_clock.ui.identification.IdentificationBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    /**
     * Drains the main looper after the click, so navigation and any work the click posted have run
     * before the caller asserts.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<Button>(id).performClick()
        idle()
    }

    /**
     * Looks for the identification bottom sheet among the child fragments of the destination now
     * shown, not among the activity's fragments, and gives null when no such sheet was added.
     */
    private fun MainActivity.identificationSheet() =
        currentFragment.childFragmentManager.fragments.filterIsInstance<IdentificationBottomSheetFragment>().firstOrNull()

    @Test
    fun clockInGoesOfflineInOfflineModeAndOtherwiseAsksHowToIdentify() {
        // With offline mode on, clock-in is expected to navigate straight to the offline capture
        // destination, with no identification step.
        AppPreference(context).saveOfflineMode(true)
        var activity = launchMain()
        activity.click(R.id.clock_in_btn)
        assertEquals(R.id.AttendanceCaptureOfflineFragment, activity.navHost.navController.currentDestination!!.id)

        // A new activity is launched after offline mode is turned off, so the second half checks
        // the same button on a fresh home screen, where clock-in shows the identification sheet
        // instead.
        AppPreference(context).saveOfflineMode(false)
        activity = launchMain()
        activity.click(R.id.clock_in_btn)
        assertNotNull(activity.identificationSheet())
    }

    @Test
    fun clockInWithoutLocationShowsTheAlert() {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Location is switched off on the shadow before launch, so the home screen starts with
        // location already disabled.
        shadowOf(locationManager).setLocationEnabled(false)
        val activity = launchMain()
        activity.click(R.id.clock_in_btn)
        assertEquals(
            "Turn on device location in settings to use this application",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
        )
    }

    @Test
    fun withoutNetworkClockInOffersOfflineCaptureAndClockOutRefuses() {
        val activity = launchMain()
        // The network is cut after launch but before the clicks: clock-out is expected only to
        // toast, while clock-in raises an alert whose positive button leads to offline capture.
        setNetworkConnected(false)
        activity.click(R.id.clock_out_btn)
        assertEquals(
            "You internet connection is not active, please check your internet connection",
            ShadowToast.getTextOfLatestToast()
        )
        activity.click(R.id.clock_in_btn)
        // Pressing the alert's positive button is what moves to offline capture; the idle that
        // follows lets the navigation run before the destination is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(R.id.AttendanceCaptureOfflineFragment, activity.navHost.navController.currentDestination!!.id)
    }

    @Test
    fun clockOutSheetOffersTheStaffCodeDialogWhichNeedsACode() {
        val activity = launchMain()
        activity.click(R.id.clock_out_btn)
        // The sheet was added by the clock-out click; its staff-code button opens the
        // StaffCodeDialog, which is then read back as the latest dialog.
        activity.identificationSheet()!!.requireView().findViewById<Button>(R.id.staff_code_btn).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as StaffCodeDialog
        // Continue is pressed with the input left empty, so the error must be set on the field and
        // the dialog must stay open.
        dialog.findViewById<Button>(R.id.continue_btn)!!.performClick()
        assertEquals("Enter your staff code", dialog.findViewById<EditText>(R.id.staff_code_input)!!.error)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun toggleButtonOpensTheInternetPanel() {
        val activity = launchMain()
        activity.click(R.id.offline_online_toggle_btn)
        // The toggle starts another activity rather than changing a preference; the shadow records
        // the started intent so its action can be compared.
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun labelsFollowTheNetworkOnResume() {
        // Built through its own controller rather than launchMain, so the test can pause and
        // resume this same activity.
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The online label is compared exactly, trailing space included.
        assertEquals("CLOCK-IN ", activity.findViewById<Button>(R.id.clock_in_btn).text.toString())
        setNetworkConnected(false)
        // The labels are checked only after a pause and resume, the point at which this test
        // expects the home screen to read the network again.
        controller.pause().resume()
        assertEquals("CLOCK-IN OFFLINE", activity.findViewById<Button>(R.id.clock_in_btn).text.toString())
        assertEquals("Switch to Online Clock-In", activity.findViewById<Button>(R.id.offline_online_toggle_btn).text.toString())
        assertEquals(
            "Turn on internet data to sync offline clock-ins to the server",
            activity.findViewById<TextView>(R.id.offline_help_text).text.toString()
        )
    }
}
