/*
 * Runs one attendance capture. The camera opens when the view is first created, and the photo
 * comes back to onPhoto. For a typed staff code, verifyClock is checked first. send then uploads
 * the JPEG and makes one of the four clock calls. The single TextView is the whole layout and
 * shows progress, refusals and the service's reply. Every result is LiveData observed with
 * viewLifecycleOwner, so a reply that arrives after the view is gone is not shown.
 */
package com.alvalix.sundry_food_clock.ui.capture

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alvalix.sundry_food_clock.R
import com.alvalix.sundry_food_clock.data.model.api.Employee
import com.alvalix.sundry_food_clock.data.remote.ApiService

/**
 * Takes the photo for attendanceTask ("Clock-in" or "Clock-out") and sends it: identified by the
 * face alone when employee is "0", else with that staff code. Shows the service's answer.
 */
class CaptureFragment : Fragment() {

    private val takePhoto = registerForActivityResult(AttendancePhoto()) { onPhoto(it) }
    private lateinit var messageView: TextView
    private lateinit var apiService: ApiService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View {
        messageView = inflater.inflate(R.layout.fragment_capture, container, false) as TextView
        apiService = ApiService(requireContext())
        // The camera is launched only on first creation. After a configuration change, the pending
        // result still reaches the registered callback, and launching again would open a second
        // camera.
        if (savedInstanceState == null) {
            takePhoto.launch(null)
        }
        return messageView
    }

    private fun onPhoto(photo: Bitmap?) {
        if (photo == null) {
            messageView.setText(R.string.no_photo)
            return
        }
        messageView.setText(R.string.sending)
        val attendanceTask = requireArguments().getString("attendanceTask")
        // "0" is the default when no staff code was passed, and it selects identification by face.
        val employee = requireArguments().getString("employee", "0")
        if (employee == "0") {
            send(photo, attendanceTask, employee)
            return
        }
        // verifyClock answers 404 for an unknown staff code, 200 when clocked in and 204 when not:
        // the service refuses a clock-in while clocked in and a clock-out while not.
        apiService.verifyClock(Employee(employee, null, null)).observe(viewLifecycleOwner) { status ->
            when {
                // For example, a "Clock-in" that gets 200 shows the already-clocked-in text. A
                // "Clock-out" that gets 200 matches no refusal, falls to else and is sent.
                status == 404 -> messageView.text = getString(R.string.unknown_staff_code, employee)
                attendanceTask == "Clock-in" && status == 200 -> messageView.text = getString(R.string.already_clocked_in, employee)
                attendanceTask == "Clock-out" && status == 204 -> messageView.text = getString(R.string.not_clocked_in, employee)
                else -> send(photo, attendanceTask, employee)
            }
        }
    }

    private fun send(photo: Bitmap, attendanceTask: String?, employee: String) {
        // The photo goes to cacheDir because it only has to last until the upload finishes.
        apiService.uploadImage(AttendancePhoto.save(requireContext().cacheDir, photo)).observe(viewLifecycleOwner) { imageUrl ->
            val attendance = when {
                // The branches are checked in order, so with employee "0" any task other than
                // "Clock-in" becomes an automatic clock-out.
                employee == "0" && attendanceTask == "Clock-in" -> apiService.clockInAutomatic(imageUrl)
                employee == "0" -> apiService.clockOutAutomatic(imageUrl)
                attendanceTask == "Clock-in" -> apiService.clockInWithStaffCode(employee, imageUrl)
                else -> apiService.clockOutWithStaffCode(employee, imageUrl)
            }
            // Shows the message from the pair's second element. TextView shows empty text when
            // that is null.
            attendance.observe(viewLifecycleOwner) { messageView.text = it.second?.message }
        }
    }
}
