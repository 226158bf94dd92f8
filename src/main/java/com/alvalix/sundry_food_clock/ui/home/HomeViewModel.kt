package com.alvalix.sundry_food_clock.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_food_clock.data.remote.ApiService
import java.io.File

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val apiService = ApiService(application)
    private val appPreference = AppPreference(application)

    /**
     * Uploads the photo of each clock-in kept offline and sends it with its capture time. One the
     * service answered is dropped from the kept list; one that failed stays for the next time.
     */
    fun syncOfflineClockIns() {
        // The list is read once. Clock-ins kept during the sync wait for the next call.
        for (clockIn in appPreference.offlineClockIns()) {
            // Each clock-in is sent on its own, so the order they reach the service is not fixed.
            apiService.uploadImage(File(clockIn.imagePath)).observeForever { imageUrl ->
                apiService.clockInOffline(clockIn.staffCode, imageUrl, clockIn.timeIn).observeForever {
                    // The entry read at loop start is removed by value, so entries added meanwhile
                    // stay.
                    appPreference.removeOfflineClockIn(clockIn)
                }
            }
        }
    }
}
