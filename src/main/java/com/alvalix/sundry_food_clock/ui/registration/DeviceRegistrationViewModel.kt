/*
 * Serves the device registration screen by passing each request straight to one ApiService and
 * handing back whatever LiveData that service returns. The view model adds no logic or state of
 * its own beyond that service. Observers receive results through the returned LiveData. A
 * LoginResponse obtained through login can be passed on to verifyLogin.
 */
package com.alvalix.sundry_food_clock.ui.registration

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.androidnetworking.error.ANError
import com.alvalix.sundry_food_clock.data.model.api.Location
import com.alvalix.sundry_food_clock.data.model.api.response.DeviceVerificationResponse
import com.alvalix.sundry_food_clock.data.model.api.response.LoginResponse
import com.alvalix.sundry_food_clock.data.remote.ApiService

class DeviceRegistrationViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Built once from the Application, so every call below goes through this same instance for as
     * long as the view model is kept.
     */
    private val apiService = ApiService(application)

    fun getLocations(): LiveData<List<Location?>?> {
        return apiService.getJobLocation()
    }

    fun registerDevice(
        account: String,
        deviceName: String,
        jobLocation: String,
    ): LiveData<Int?> {
        return apiService.registerDevice(account, deviceName, jobLocation)
    }

    /**
     * The Pair carries either an ANError or a LoginResponse, the other being null, so observers
     * decide between them from the pair's contents.
     */
    fun login(
        companyAccessCode: String,
        userName: String,
        jobLocation: String,
    ): LiveData<Pair<ANError?, LoginResponse?>> {
        return apiService.login(companyAccessCode, userName, jobLocation)
    }

    fun verifyLogin(loginResponse: LoginResponse): LiveData<Pair<ANError?, LoginResponse?>> {
        return apiService.verifyLogin(loginResponse)
    }

    fun verifyDevice(): LiveData<DeviceVerificationResponse> {
        return apiService.verifyDevice()
    }

    /**
     * Returns nothing, so callers of this method receive no result from the request.
     */
    fun getAboutInformation() {
        apiService.getAboutInformation()
    }

}
