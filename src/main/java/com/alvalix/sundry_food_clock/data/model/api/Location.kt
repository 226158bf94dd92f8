package com.alvalix.sundry_food_clock.data.model.api

/**
 * A job location; its name is what registration and login send as jobLocation.
 */
data class Location(val name: String)
