/*
 * These builders create the navigation actions that leave the home screen. Each pairs a navigation
 * action id with a freshly built Bundle of string arguments. Callers use the companion factories,
 * which return the private data classes typed only as NavDirections.
 */
package com.alvalix.sundry_food_clock.ui.home

import android.os.Bundle
import androidx.navigation.NavDirections
import com.alvalix.sundry_food_clock.R

class HomeFragmentDirections private constructor() {
  /**
   * Carries the attendance task, with employee defaulting to "0" when not given.
   */
  private data class ActionHomeFragmentToCaptureFragment(
    val attendanceTask: String,
    val employee: String = "0"
  ) : NavDirections {
    override val actionId: Int = R.id.action_HomeFragment_to_CaptureFragment

    /**
     * A new Bundle is built on every read, holding both values under their parameter names.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("attendanceTask", this.attendanceTask)
        result.putString("employee", this.employee)
        return result
      }
  }

  private data class ActionHomeFragmentToAttendanceCaptureOfflineFragment(
    val requestType: String = "0"
  ) : NavDirections {
    override val actionId: Int =
        R.id.action_HomeFragment_to_AttendanceCaptureOfflineFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("requestType", this.requestType)
        return result
      }
  }

  companion object {
    /**
     * The default employee "0" matches the data class default.
     */
    fun actionHomeFragmentToCaptureFragment(attendanceTask: String, employee: String = "0"):
        NavDirections = ActionHomeFragmentToCaptureFragment(attendanceTask, employee)

    fun actionHomeFragmentToAttendanceCaptureOfflineFragment(requestType: String = "0"):
        NavDirections = ActionHomeFragmentToAttendanceCaptureOfflineFragment(requestType)
  }
}
