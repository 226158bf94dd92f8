package com.alvalix.sundry_food_clock.ui.capture

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.result.contract.ActivityResultContracts
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference
import java.io.File

/**
 * Asks the system camera for one photo, facing the camera that attendanceCameraChoice() names.
 * The photo comes back as the result's "data" Bitmap, or null when none was taken.
 */
class AttendancePhoto : ActivityResultContracts.TakePicturePreview() {

    override fun createIntent(context: Context, input: Void?): Intent {
        val intent = super.createIntent(context, input)
        if (AppPreference(context).attendanceCameraChoice() == "SelfieCamera") {
            // Camera apps read different extra names. Each extra may be ignored, and other choices
            // add none.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                .putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                .putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
        }
        return intent
    }

    companion object {

        /**
         * Writes the photo as a JPEG file in directory, ready for ApiService.uploadImage.
         */
        fun save(directory: File, photo: Bitmap): File {
            // createTempFile gives each photo a unique name, so a photo never overwrites another
            // and is never deleted here.
            val file = File.createTempFile("photo", ".jpg", directory)
            // Quality is 90 of 100. use closes the stream even if compress throws.
            file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return file
        }
    }
}
