package com.alvalix.sundry_food_clock.data.model.api.response

/**
 * The clock service's answer to a device login; device holds what verifyLogin sends again.
 */
data class LoginResponse(val success: Boolean, val device: Device) {
    /**
     * Device is saved whole by AppPreference, and companyAccessCode is read back from it.
     */
    data class Device(val companyAccessCode: String, val userName: String, val jobLocation: String)
}
