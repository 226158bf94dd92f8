/*
 * Offers two ways to identify for a clock action and passes control on. The face button navigates
 * straight to the capture screen with only the task name, so CaptureFragment uses its staff code
 * default "0". The staff code button asks the parent HomeFragment to open its dialog. Both buttons
 * dismiss the sheet first.
 */
package com.alvalix.sundry_food_clock.ui.identification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.findNavController
import com.alvalix.sundry_food_clock.R
import com.alvalix.sundry_food_clock.ui.home.HomeFragment
import com.alvalix.sundry_food_clock.ui.home.HomeFragmentDirections
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Asks how the staff member identifies for typeName ("Clock-in" or "Clock-out"): by a face photo,
 * or by staff code through the home screen's dialog.
 */
class IdentificationBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Both fields are set only by newInstance, so the sheet has to be created through it.
     */
    private lateinit var typeName: String
    private lateinit var rootView: View

    companion object {

        fun newInstance(typeName: String, rootView: View) = IdentificationBottomSheetFragment().apply {
            this.typeName = typeName
            this.rootView = rootView
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        val view = inflater.inflate(R.layout.fragment_identification_bottom_sheet, container, false)

        view.findViewById<View>(R.id.face_btn).setOnClickListener {
            dismiss()
            // Navigation goes through the controller found from rootView, the view passed in by
            // the caller.
            rootView.findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToCaptureFragment(typeName))
        }

        // The sheet must be shown from HomeFragment's child fragment manager, or the parent cast
        // below fails.
        view.findViewById<View>(R.id.staff_code_btn).setOnClickListener {
            dismiss()
            (requireParentFragment() as HomeFragment).showStaffIdDialog()
        }

        return view
    }
}
