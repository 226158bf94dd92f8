/*
 * Image upload reply holding the URL of the stored photo.
 */
package com.alvalix.sundry_food_clock.data.model.api.response

data class ImageUploadResponse(val imageUrl: String)
