/*
 * This is the home screen where staff clock in or out. A tap goes either to an identification
 * bottom sheet or to the offline attendance capture screen, depending on the offline-mode
 * preference, device location and network state. onCreateView wires the three buttons and sets
 * their labels from the preference. It also stores the inflated view in rootView and creates the
 * LocationManager. The click handlers, onPause and onResume all depend on those fields, so they
 * assume onCreateView has already run. onResume restarts location updates, syncs offline clock-ins
 * through the view model when connected, and relabels the buttons from the live network state.
 */
package com.alvalix.sundry_food_clock.ui.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.alvalix.sundry_food_clock.R
import com.alvalix.sundry_food_clock.data.local.location.LocationManager
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_food_clock.ui.dialog.StaffCodeDialog
import com.alvalix.sundry_food_clock.ui.identification.IdentificationBottomSheetFragment
import com.alvalix.sundry_food_clock.utility.NetworkUtility

class HomeFragment : Fragment() {

    /**
     * The viewModels() delegate scopes this to the fragment; only onResume uses it, to sync stored
     * offline clock-ins.
     */
    val homeViewModel: HomeViewModel by viewModels()
    val networkUtility = NetworkUtility()

    /**
     * Holds "Clock-in" or "Clock-out" and is set by the button handlers. Being lateinit, it must
     * be set by a tap before showStaffIdDialog or showOfflineClockInDialog reads it.
     */
    private lateinit var typeName: String
    /**
     * Assigned near the end of onCreateView; the identification sheet receives it, and onResume
     * finds the buttons and help text through it.
     */
    private lateinit var rootView: View
    private lateinit var locationManager: LocationManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        val textView: TextView = view.findViewById(R.id.text_home)

        /**
         * Makes the activity toolbar visible
         */
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE

        val clockInButton = view.findViewById<MaterialButton>(R.id.clock_in_btn)

        clockInButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Set before the offline branch so the offline capture screen also receives
                // "Clock-in" as its requestType.
                typeName = "Clock-in"
                val appPreference = AppPreference(requireContext())

                // Offline mode skips both the location and network checks and goes straight to
                // offline capture.
                if(appPreference.offlineMode()){
                    val action = HomeFragmentDirections.actionHomeFragmentToAttendanceCaptureOfflineFragment(typeName)
                    findNavController().navigate(action)
                } else {
                    // In online mode, location is checked before the network. When it is off, a
                    // snackbar and a settings dialog appear and no capture starts.
                    if(!locationManager.locationIsEnabled()){
                        Snackbar.make(requireView(), "Location not enabled, please enable location to clock in", Snackbar.LENGTH_LONG).show()
                        showLocationAlert()
                    } else {
                        // When connected, the identification sheet opens with the task type and
                        // root view. When not connected, the user is asked to confirm an offline
                        // clock-in instead.
                        if (networkUtility.isNetworkConnected(requireContext())) {
                            typeName = "Clock-in"
                            IdentificationBottomSheetFragment.newInstance(typeName, rootView)
                                .show(childFragmentManager, "Attendance Task")
                        }
                        else {
                            showOfflineClockInDialog()
                        }
                    }
                }
            }
        })

        val clockOutButton = view.findViewById<MaterialButton>(R.id.clock_out_btn)

        clockOutButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Clock-out has no offline path and ignores the offline-mode preference; without a
                // network it only shows a toast.
                if(!locationManager.locationIsEnabled()){
                    Snackbar.make(requireView(), "Location not enabled, please enable location to clock out", Snackbar.LENGTH_LONG).show()
                    showLocationAlert()
                } else {
                    if (networkUtility.isNetworkConnected(requireContext())) {
                        typeName = "Clock-out"
                        IdentificationBottomSheetFragment.newInstance(typeName, rootView)
                            .show(childFragmentManager, "Attendance Task")
                    }
                    else {
                        Toast.makeText(
                            requireContext(),
                            "You internet connection is not active, please check your internet connection",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })

        val offlineOnlineToggleBtn = view.findViewById<MaterialButton>(R.id.offline_online_toggle_btn)

        offlineOnlineToggleBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // The internet connectivity settings panel exists only from Android Q; older
                // devices open the system's wireless and network settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
                }
                else{
                    val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    startActivity(intent)
                }

            }

        })

        // onResume runs right after this and rewrites all these labels from the network state. In
        // online mode the clock-in button keeps its layout text here.
        val appPreference = AppPreference(requireContext())

        if(appPreference.offlineMode()){
            clockInButton.text = "CLOCK-IN OFFLINE"
            offlineOnlineToggleBtn.text = "Switch to Online Clock-In"
        } else {
            offlineOnlineToggleBtn.text = "Switch to Offline Clock-In"
        }

        rootView = view

        // It is created after the listeners that use it, which works because they only read it
        // when tapped; onPause and onResume also require it.
        locationManager = LocationManager(requireContext())

        locationManager.checkDeviceLocation()

        // onResume calls startLocationUpdates again straight after the first creation.
        locationManager.startLocationUpdates()

        return view
    }

    private fun bindViewAndSetClickListeners(){
        val clockInButton = rootView.findViewById<MaterialButton>(R.id.clock_in_btn)
        clockInButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                Toast.makeText(requireContext(), "Clock-in Clicked", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Show dialog form for user to input their staff id
     */
    fun showStaffIdDialog(){
        // Passes whichever task type the last button tap stored in typeName.
        StaffCodeDialog(requireContext() ,typeName).show()
    }

    /**
     * Only the clock-in handler calls this, so typeName is "Clock-in". Pressing Continue navigates
     * to offline capture; closing the dialog any other way does nothing.
     */
    private fun showOfflineClockInDialog(){
        val builder = AlertDialog.Builder(context)

        builder.setMessage("You are about to clock in using offline mode, data would sync when network is available")

        builder.setPositiveButton("Continue", object : DialogInterface.OnClickListener{
            override fun onClick(p0: DialogInterface?, p1: Int) {
                val action = HomeFragmentDirections.actionHomeFragmentToAttendanceCaptureOfflineFragment(typeName)
                findNavController().navigate(action)
            }
        })

        builder.show()
    }

    override fun onPause() {
        super.onPause()
        // Updates stop whenever the screen is paused and restart in onResume, so location is
        // tracked only while this screen is active.
        locationManager.stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        locationManager.startLocationUpdates()
        // Labels here follow the live network state, overriding the preference-based labels set in
        // onCreateView, except that the clock-in label keeps to offline mode while it is on.
        if(networkUtility.isNetworkConnected(requireContext())){
            // Offline clock-ins are synced on every resume that finds a network connection.
            homeViewModel.syncOfflineClockIns()
            rootView.findViewById<MaterialButton>(R.id.clock_in_btn).text = if (AppPreference(requireContext()).offlineMode()) "CLOCK-IN OFFLINE" else "CLOCK-IN "
            rootView.findViewById<MaterialButton>(R.id.offline_online_toggle_btn).text = "Switch to Offline Clock-In"
            rootView.findViewById<TextView>(R.id.offline_help_text).text = "To use offline mode you have to turn off mobile data on device by tapping  switch to online clock-in below and turning off mobile data and wifi if connected"
        } else {
            rootView.findViewById<MaterialButton>(R.id.clock_in_btn).text = "CLOCK-IN OFFLINE"
            rootView.findViewById<MaterialButton>(R.id.offline_online_toggle_btn).text = "Switch to Online Clock-In"
            rootView.findViewById<TextView>(R.id.offline_help_text).text = "Turn on internet data to sync offline clock-ins to the server"
        }
    }

    fun showLocationAlert(){
        val builder = AlertDialog.Builder(requireContext())

        builder.setMessage("Turn on device location in settings to use this application")

        builder.setPositiveButton("Go to Settings", object : DialogInterface.OnClickListener{
            override fun onClick(p0: DialogInterface?, p1: Int) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                requireContext().startActivity(intent)
            }
        })

        // Back press and outside taps cannot close it, so the only way out is the button that
        // opens location settings.
        builder.setCancelable(false)

        builder.show()
    }


}
