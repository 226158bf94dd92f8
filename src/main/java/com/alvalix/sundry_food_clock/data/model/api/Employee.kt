package com.alvalix.sundry_food_clock.data.model.api

/**
 * A staff member as the clock service returns it; token is the person id that clock-in sends.
 */
data class Employee(val staffCode: String, val account: String?, val token: String?)
