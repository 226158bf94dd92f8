/*
 * Handles clock-in while offline. A tap first checks that a staff code was typed and only then
 * opens the camera. The returned photo, the code and the current time are stored together as one
 * entry in AppPreference's offline queue. The staff code is read again when the photo returns, so
 * whatever the field holds at that moment is what gets stored.
 */
package com.alvalix.sundry_food_clock.ui.capture

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alvalix.sundry_food_clock.R
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Clock-in without network: keeps the staff code, the photo and the time of capture until
 * HomeViewModel sends them once the network is back.
 */
class AttendanceCaptureOfflineFragment : Fragment() {

    /**
     * Activity result launchers have to be registered before the fragment starts, so this one is
     * made as a field initializer.
     */
    private val takePhoto = registerForActivityResult(AttendancePhoto()) { onPhoto(it) }
    private lateinit var staffCodeInput: EditText
    private lateinit var messageView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View {
        val view = inflater.inflate(R.layout.fragment_attendance_capture_offline, container, false)
        staffCodeInput = view.findViewById(R.id.staff_code_input)
        messageView = view.findViewById(R.id.offline_message)

        view.findViewById<View>(R.id.take_photo_btn).setOnClickListener {
            if (staffCodeInput.text.toString().trim().isEmpty()) {
                staffCodeInput.error = getString(R.string.staff_code_required)
            } else {
                takePhoto.launch(null)
            }
        }
        return view
    }

    private fun onPhoto(photo: Bitmap?) {
        if (photo == null) {
            messageView.setText(R.string.no_photo)
            return
        }
        val staffCode = staffCodeInput.text.toString().trim()
        // Locale.US keeps Western digits whatever the device language is, so the stored time keeps
        // this exact pattern.
        val timeIn = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // filesDir is used rather than cacheDir because the system may clear the cache, and this
        // photo must last until the queued entry is sent.
        val file = AttendancePhoto.save(requireContext().filesDir, photo)
        AppPreference(requireContext()).saveOfflineClockIn(AppPreference.OfflineClockIn(staffCode, file.path, timeIn))
        messageView.text = getString(R.string.kept_offline, staffCode)
        // Clearing the field lets the next staff member type a new code.
        staffCodeInput.text.clear()
    }
}
