/*
 * Job location list reply; the list and its entries are nullable.
 */
package com.alvalix.sundry_food_clock.data.model.api.response

import com.alvalix.sundry_food_clock.data.model.api.Location

data class LocationResponse(val data: List<Location?>?)
