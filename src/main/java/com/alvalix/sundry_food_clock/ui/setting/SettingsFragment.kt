/*
 * Builds the settings screen: two pairs of radio buttons pick the camera for attendance and for
 * enrollment, and two switches turn manual verification and offline mode on or off. onCreateView
 * inflates the layout and creates AppPreference, then initializeViews runs. It first sets each
 * control from the saved values and only afterwards attaches the listeners, so restoring those
 * values saves nothing. Each later change is written back to AppPreference at once. Turning either
 * switch on also schedules that setting to be stored as false one hour later.
 */
package com.alvalix.sundry_food_clock.ui.setting

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.switchmaterial.SwitchMaterial
import com.alvalix.sundry_food_clock.R
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference

class SettingsFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var viewModel: SettingsViewModel
    lateinit var appPreference: AppPreference

    /**
     * Holds the last attendance camera picked here, "SelfieCamera" or "BackCamera", for
     * saveAttendanceCameraChoice to write. Its start value is not read from preferences.
     */
    private var attendanceCamera = "SelfieCamera"

    private var enrollmentCamera = "SelfieCamera"

    /**
     * When false, the radio buttons keep their layout state instead of the saved choices, but
     * their listeners are still attached.
     */
    var default = true

    companion object {

        fun newInstance() = SettingsFragment()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {

        rootView = inflater.inflate(R.layout.fragment_settings, container, false)

        // Must exist before initializeViews, which reads every saved setting through it.
        appPreference = AppPreference(requireContext())

        // Initialize views and listeners
        initializeViews()

        return rootView
    }

    private fun initializeViews() {
        // Initialize the RadioButton instances
        val attendanceSelfieCameraRadioButton: RadioButton =
            rootView.findViewById(R.id.attendance_radio_selfie_camera)
        val attendanceBackCameraRadioButton: RadioButton =
            rootView.findViewById(R.id.attendance_radio_back_camera)
        val enrollmentSelfieCameraRadioButton: RadioButton =
            rootView.findViewById(R.id.enrollment_radio_selfie_camera)
        val enrollmentBackCameraRadioButton: RadioButton =
            rootView.findViewById(R.id.enrollment_radio_back_camera)
        val manualVerificationSwitch: SwitchMaterial =
            rootView.findViewById(R.id.manual_verification_switch)

        val offlineModeSwitch: SwitchMaterial =
            rootView.findViewById(R.id.offline_mode_switch)

        if (default) {

            // Check the radio button based on saved choices

            when (appPreference.attendanceCameraChoice()) {
                "SelfieCamera" -> {
                    attendanceSelfieCameraRadioButton.isChecked = true
                    attendanceBackCameraRadioButton.isChecked = false
                }
                else -> {
                    attendanceSelfieCameraRadioButton.isChecked = false
                    attendanceBackCameraRadioButton.isChecked = true
                }
            }

            when (appPreference.enrollmentCameraChoice()) {
                "SelfieCamera" -> {
                    enrollmentSelfieCameraRadioButton.isChecked = true
                    enrollmentBackCameraRadioButton.isChecked = false
                }
                else -> {
                    enrollmentSelfieCameraRadioButton.isChecked = false
                    enrollmentBackCameraRadioButton.isChecked = true
                }
            }
        }

        // Set a listener to track changes to the radio button selection
        attendanceSelfieCameraRadioButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Unchecking is ignored, so a choice is saved only when a button turns on.
                attendanceCamera = "SelfieCamera"
                updateAttendanceCameraChoice()
            }
        }
        attendanceBackCameraRadioButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                attendanceCamera = "BackCamera"
                updateAttendanceCameraChoice()
            }
        }

        enrollmentSelfieCameraRadioButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                enrollmentCamera = "SelfieCamera"
                updateEnrollmentCameraChoice()
            }
        }
        enrollmentBackCameraRadioButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                enrollmentCamera = "BackCamera"
                updateEnrollmentCameraChoice()
            }
        }

        // Set before the listener is attached, so restoring the saved value does not write it
        // again.
        manualVerificationSwitch.isChecked = appPreference.manualVerification()

        manualVerificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            appPreference.saveManualVerification(isChecked)

            // The delay is 60 * 60 * 1000 = 3,600,000 ms, or one hour. When it ends, only the
            // stored preference is set back to false; the switch on screen is not changed.
            if (isChecked) {
                // Application context stays valid after the fragment is detached
                val appContext = requireContext().applicationContext
                // Handler() with no Looper uses the Looper of the current thread, which here is
                // the thread running the listener.
                Handler().postDelayed({
                    AppPreference(appContext).saveManualVerification(false)
                }, 60 * 60 * 1000L)
            }

        }

        offlineModeSwitch.isChecked = appPreference.offlineMode()

        offlineModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            appPreference.saveOfflineMode(isChecked)
            // The same one-hour reset as for manual verification, applied to offline mode.
            if (isChecked) {
                // Application context stays valid after the fragment is detached
                val appContext = requireContext().applicationContext
                Handler().postDelayed({
                    AppPreference(appContext).saveOfflineMode(false)
                }, 60 * 60 * 1000L)
            }


        }

    }

    /**
     * Writes the field just set by the calling listener, so that field must be updated before this
     * is called.
     */
    private fun updateAttendanceCameraChoice() {
        // Save the selected camera choice
        appPreference.saveAttendanceCameraChoice(attendanceCamera)
    }

    private fun updateEnrollmentCameraChoice() {
        // Save the selected camera choice
        appPreference.saveEnrollmentCameraChoice(enrollmentCamera)
    }

    /**
     * The view model is obtained here, after onCreateView, so it is not yet available while the
     * views are being set up.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)
    }

}
