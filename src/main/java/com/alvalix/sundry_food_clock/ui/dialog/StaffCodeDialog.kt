package com.alvalix.sundry_food_clock.ui.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatDialog
import androidx.navigation.findNavController
import com.alvalix.sundry_food_clock.R
import com.alvalix.sundry_food_clock.ui.home.HomeFragmentDirections

/**
 * Takes the staff code for typeName ("Clock-in" or "Clock-out") and goes on to the photo with it.
 * Built with the activity as context, so the activity's navigation host is reachable.
 */
class StaffCodeDialog(context: Context, private val typeName: String) : AppCompatDialog(context) {

    /**
     * The cast throws if the dialog is built with a non-Activity context.
     */
    private val activity = context as Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_staff_code)
        setTitle(typeName)

        val staffCodeInput = findViewById<EditText>(R.id.staff_code_input)!!

        findViewById<View>(R.id.continue_btn)!!.setOnClickListener {
            val staffCode = staffCodeInput.text.toString().trim()
            // Input is trimmed first, so a code of only spaces counts as empty.
            if (staffCode.isEmpty()) {
                staffCodeInput.error = context.getString(R.string.staff_code_required)
            } else {
                // The dialog is dismissed before navigating, so it does not stay over the capture
                // screen.
                dismiss()
                activity.findNavController(R.id.nav_host_fragment)
                    .navigate(HomeFragmentDirections.actionHomeFragmentToCaptureFragment(typeName, staffCode))
            }
        }
    }
}
