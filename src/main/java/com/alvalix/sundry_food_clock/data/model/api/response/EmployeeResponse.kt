/*
 * Employee lookup reply wrapping a staff member that may be absent.
 */
package com.alvalix.sundry_food_clock.data.model.api.response

import com.alvalix.sundry_food_clock.data.model.api.Employee

data class EmployeeResponse(val data: Employee?)
