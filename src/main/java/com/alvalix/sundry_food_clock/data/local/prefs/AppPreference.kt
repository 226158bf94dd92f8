/*
 * Reads and writes one private SharedPreferences file, with each getter falling back to a fixed
 * default when its key has never been written. Every setter commits through apply(), which updates
 * the in-memory values at once and writes to disk later, so a read right after a save already sees
 * the new value. The stored login and the offline clock-in queue are held as JSON text through
 * Gson. The queue is changed only by rewriting the whole list.
 */
package com.alvalix.sundry_food_clock.data.local.prefs

import android.content.Context
import com.alvalix.sundry_food_clock.data.model.api.response.LoginResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * Settings, the device's login and location, and the clock-ins kept offline, in one
 * SharedPreferences file. Camera choices default to "SelfieCamera" and switches to off.
 */
class AppPreference(context: Context) {

    private val preferences = context.getSharedPreferences("sundry_food_clock", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A clock-in captured without network, sent by HomeViewModel once the network is back.
     */
    data class OfflineClockIn(val staffCode: String, val imagePath: String, val timeIn: String)

    /**
     * A missing key yields the non-null default, which is why the `!!` on this and the other
     * string getters holds for keys this class writes.
     */
    fun attendanceCameraChoice(): String = preferences.getString("attendanceCamera", "SelfieCamera")!!

    fun saveAttendanceCameraChoice(choice: String) = preferences.edit().putString("attendanceCamera", choice).apply()

    fun enrollmentCameraChoice(): String = preferences.getString("enrollmentCamera", "SelfieCamera")!!

    fun saveEnrollmentCameraChoice(choice: String) = preferences.edit().putString("enrollmentCamera", choice).apply()

    fun manualVerification(): Boolean = preferences.getBoolean("manualVerification", false)

    fun saveManualVerification(enabled: Boolean) = preferences.edit().putBoolean("manualVerification", enabled).apply()

    fun offlineMode(): Boolean = preferences.getBoolean("offlineMode", false)

    fun saveOfflineMode(enabled: Boolean) = preferences.edit().putBoolean("offlineMode", enabled).apply()

    /**
     * An empty string means no position has been stored yet; the latitude, longitude and address
     * are always written together in one edit.
     */
    fun deviceLocationLatitude(): String = preferences.getString("deviceLatitude", "")!!

    fun deviceLocationLongitude(): String = preferences.getString("deviceLongitude", "")!!

    fun deviceLocationAddress(): String = preferences.getString("deviceAddress", "")!!

    fun saveDeviceLocation(latitude: String, longitude: String, address: String) = preferences.edit()
        .putString("deviceLatitude", latitude)
        .putString("deviceLongitude", longitude)
        .putString("deviceAddress", address)
        .apply()

    /**
     * Made once, on first use, and kept for the life of the installation.
     */
    fun deviceIdentification(): String {
        // A stored id is returned as is, so every later call gives the same value.
        preferences.getString("deviceId", null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        // Because apply() updates memory at once, a second call made before the disk write still
        // finds this id and does not make another.
        preferences.edit().putString("deviceId", deviceId).apply()
        return deviceId
    }

    /**
     * Null until saveLoginInformation has stored a login.
     */
    fun loginInformation(): LoginResponse? =
        preferences.getString("login", null)?.let { gson.fromJson(it, LoginResponse::class.java) }

    fun saveLoginInformation(login: LoginResponse) = preferences.edit().putString("login", gson.toJson(login)).apply()

    /**
     * Empty when no login is stored.
     */
    fun companyAccessCode(): String = loginInformation()?.device?.companyAccessCode ?: ""

    fun deviceRegistration(): Boolean = preferences.getBoolean("deviceRegistration", false)

    fun saveDeviceRegistration(registered: Boolean) =
        preferences.edit().putBoolean("deviceRegistration", registered).apply()

    fun aboutInformation(): String = preferences.getString("about", "")!!

    fun saveAboutInformation(about: String) = preferences.edit().putString("about", about).apply()

    /**
     * With no stored queue, the default "[]" parses to an empty list.
     */
    fun offlineClockIns(): List<OfflineClockIn> = gson.fromJson(
        preferences.getString("offlineClockIns", "[]"),
        object : TypeToken<List<OfflineClockIn>>() {}.type
    )

    private fun saveOfflineClockIns(clockIns: List<OfflineClockIn>) =
        preferences.edit().putString("offlineClockIns", gson.toJson(clockIns)).apply()

    /**
     * Reads the whole list, appends at the end and writes it back, so entries stay in the order
     * they were captured.
     */
    fun saveOfflineClockIn(clockIn: OfflineClockIn) = saveOfflineClockIns(offlineClockIns() + clockIn)

    /**
     * Kotlin's minus drops only the first equal element. Because OfflineClockIn is a data class,
     * equal means the same staff code, path and time, so an identical duplicate keeps its second
     * copy.
     */
    fun removeOfflineClockIn(clockIn: OfflineClockIn) = saveOfflineClockIns(offlineClockIns() - clockIn)
}
