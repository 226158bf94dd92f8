/*
 * Holds no state or methods; SettingsFragment only obtains an instance of it.
 */
package com.alvalix.sundry_food_clock.ui.setting

import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel() {

}
