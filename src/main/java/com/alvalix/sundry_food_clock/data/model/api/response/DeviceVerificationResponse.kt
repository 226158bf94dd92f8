package com.alvalix.sundry_food_clock.data.model.api.response

/**
 * The clock service's answer to a device check; data.status is "approved" or "pending".
 */
data class DeviceVerificationResponse(val data: Data) {
    /**
     * Gson fills this by reflection, so status is null if the answer lacks it, despite the type.
     */
    data class Data(val status: String)
}
