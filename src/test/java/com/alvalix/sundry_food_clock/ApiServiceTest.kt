/*
 * Tests ApiService, the registration view model, AppPreference and LocationManager against a
 * ClockService under Robolectric. Each test gets its own service, which is stopped afterwards.
 * Calls return LiveData that await() reads, while settle() covers calls that should emit nothing.
 * Assertions read the service's own state, such as staff, images, records and devices, so each one
 * compares what the app sent with what arrived.
 */
package com.alvalix.sundry_food_clock

import android.Manifest
import android.graphics.Color
import android.location.Location
import clockservice.ClockService
import com.alvalix.sundry_food_clock.data.local.location.LocationManager
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_food_clock.data.model.api.Employee
import com.alvalix.sundry_food_clock.data.remote.ApiService
import com.alvalix.sundry_food_clock.ui.capture.AttendancePhoto
import com.alvalix.sundry_food_clock.ui.registration.DeviceRegistrationViewModel
import com.alvalix.sundry_food_clock.ui.registration.StringWithTag
import com.androidnetworking.AndroidNetworking
import okhttp3.OkHttpClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts its own service.
     */
    private val service: ClockService = startClockService()
    /**
     * These getters build a new object on every access, so state carries over only through
     * SharedPreferences and the service.
     */
    private val apiService get() = ApiService(context)
    private val appPreference get() = AppPreference(context)

    @After
    fun stopService() = service.stop()

    /**
     * Test photos differ only in color, and the tests use the color to tell one face from another.
     */
    private fun upload(color: Int) = apiService.uploadImage(AttendancePhoto.save(context.cacheDir, photo(color))).await()!!

    /** For a call that should emit nothing: gives the stand-in time to answer, then idles. */
    private fun settle() {
        // Waits a fixed 300 ms before running pending main-thread work.
        Thread.sleep(300)
        idle()
    }

    @Test
    fun staffRecordsPersonIdAndPhotos() {
        service.logIn()
        // Reads the networking library's private static client by reflection to check that its
        // read timeout is 120_000 ms, which is two minutes.
        val client = AndroidNetworking::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient
        assertEquals(120_000, client.readTimeoutMillis())
        val employee = apiService.getEmployee("SF001").await()!!
        assertEquals("Ada Obi", employee.account)
        // An unknown staff code gives null instead of an employee.
        assertNull(apiService.getEmployee("XX999").await())

        val added = apiService.addAzurePersonId("SF001", "person-1")
        assertTrue(waitUntil { added.value == true })
        assertEquals("person-1", service.staff.getValue("SF001").token)
        val unknown = apiService.addAzurePersonId("XX999", "person-2")
        settle()
        // A failed update still emits a value, false, which the `!!` depends on.
        assertFalse(unknown.value!!)

        val file = AttendancePhoto.save(context.cacheDir, photo(Color.BLUE))
        val imageUrl = apiService.uploadImage(file).await()!!
        // The stored bytes must equal the JPEG file exactly.
        assertArrayEquals(file.readBytes(), service.images[imageUrl])
        val updated = apiService.updateImage("SF001", imageUrl)
        assertTrue(waitUntil { updated.value == true })
        assertEquals(imageUrl, service.staff.getValue("SF001").imageUrl)
    }

    @Test
    fun clockInByPersonIdThenClockOutByStatus() {
        service.logIn()
        apiService.addAzurePersonId("SF002", "person-2").await()
        // Waits until the token is stored, because clockIn sends the employee's token as the
        // person id.
        waitUntil { service.staff.getValue("SF002").token != null }
        val employee = apiService.getEmployee("SF002").await()!!
        // The service answers 204 before a clock-in and 200 after, the same statuses
        // CaptureFragment reads from verifyClock.
        assertEquals(204, apiService.verifyClock(employee).await())

        val (response, clockIn) = apiService.clockIn(employee, upload(Color.GREEN)).await()!!
        assertEquals(202, response.code())
        assertTrue(clockIn!!.message!!.contains("clock-in recorded"))
        assertEquals(200, apiService.verifyClock(employee).await())

        // clockOut gives only a status: 202 the first time, then 409 for a second clock-out while
        // not clocked in.
        assertEquals(202, apiService.clockOut(employee, "2026-12-12T17:00").await())
        assertEquals("2026-12-12T17:00", service.records.last().time)
        assertEquals(409, apiService.clockOut(employee, "2026-12-12T17:05").await())
        val offline = apiService.clockOutOffline("SF002", "2026-12-12T17:10")
        settle()
        // isInitialized false means the LiveData never got a value.
        assertFalse(offline.isInitialized)
    }

    @Test
    fun clockByEnrolledFaceAndByStaffCode() {
        // A device of another company than the stand-in's usual one.
        val seed = File(context.cacheDir, "seed.json")
        seed.writeText(File("stubs/clock-service/seed.json").readText().replace("democorp", "othercorp"))
        // This local service shadows the field, so the assertions below read the second service.
        val service = startClockService(ClockService(seed))
        service.logIn()
        assertEquals("Chidi Eze", apiService.getEmployee("SF003").await()!!.account)
        val face = upload(Color.RED)
        assertEquals(202, apiService.enroll("SF003", face).await()!!.first.code())

        // A fresh upload of the same color is recognized, so recognition does not rely on reusing
        // the enrolled URL.
        assertEquals(202, apiService.clockInAutomatic(upload(Color.RED)).await()!!.first.code())
        assertTrue(service.isClockedIn("SF003"))
        assertEquals(202, apiService.clockOutAutomatic(face).await()!!.first.code())
        assertFalse(service.isClockedIn("SF003"))
        val stranger = apiService.clockInAutomatic(upload(Color.YELLOW))
        settle()
        // A face that was never enrolled gives no value.
        assertFalse(stranger.isInitialized)

        appPreference.saveManualVerification(true)
        assertEquals(202, apiService.clockInWithStaffCode("SF001", face).await()!!.first.code())
        // With manual verification on, the record carries "Yes" along with the access code from
        // the stored login.
        assertEquals("Yes", service.records.last().fields["manualVerification"])
        assertEquals("othercorp", service.records.last().fields["companyAccessCode"])
        assertEquals(202, apiService.clockOutWithStaffCode("SF001", face).await()!!.first.code())
        assertEquals("clock-out", service.records.last().type)

        // An offline clock-in echoes the capture time in its message and stores it as
        // actualTimeIn.
        assertTrue(apiService.clockInOffline("SF002", face, "2026-12-12T07:58").await()!!.message!!.contains("07:58"))
        assertEquals("2026-12-12T07:58", service.records.last().fields["actualTimeIn"])
        service.stop()
    }

    @Test
    fun deviceRegistrationLoginAndVerification() {
        val viewModel = DeviceRegistrationViewModel(RuntimeEnvironment.getApplication())
        // The locations must come back in the service's own order.
        assertEquals(service.locations, viewModel.getLocations().await()!!.map { it!!.name })

        // A new registration gets 201, but the device stays "pending" and the registration flag
        // stays false until a login is verified.
        assertEquals(201, viewModel.registerDevice("Ada Obi", "Front tablet", "Ikeja Store").await())
        viewModel.verifyDevice().await()
        assertEquals("pending", service.devices.getValue(appPreference.deviceIdentification()).status)
        assertFalse(appPreference.deviceRegistration())

        // A wrong access code gives success false, and no login is stored.
        val refused = viewModel.login("othercorp", "front desk", "Ikeja Store").await()!!
        assertFalse(refused.second!!.success)
        assertNull(appPreference.loginInformation())

        assertTrue(viewModel.login("democorp", "front desk", "Ikeja Store").await()!!.second!!.success)
        assertEquals("democorp", appPreference.companyAccessCode())
        // verifyLogin resends the stored login's device fields.
        val verified = viewModel.verifyLogin(appPreference.loginInformation()!!).await()!!
        assertEquals("front desk", verified.second!!.device.userName)
        // Once the login is verified, the device check answers "approved" and the registration
        // flag turns true.
        assertEquals("approved", viewModel.verifyDevice().await()!!.data.status)
        assertTrue(appPreference.deviceRegistration())

        viewModel.getAboutInformation()
        // getAboutInformation returns nothing to await, so the stored text is polled instead.
        assertTrue(waitUntil { appPreference.aboutInformation().contains("3 job locations") })
        // toString gives the label alone and leaves out the tag.
        assertEquals("Ikeja Store", StringWithTag("Ikeja Store", 2).toString())

        // Unreachable, the service gives an error with no body.
        service.stop()
        // Once the service is stopped, login gives a pair whose first element carries this
        // errorDetail.
        assertEquals("connectionError", viewModel.login("democorp", "front desk", "Ikeja Store").await()!!.first!!.errorDetail)
    }

    @Test
    fun storedDeviceLocationReachesTheService() {
        service.logIn()
        // Only fine location is granted, which is the one permission LocationManager checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = LocationManager(context)
        locationManager.startLocationUpdates()
        val systemLocationManager = context.getSystemService(android.location.LocationManager::class.java)
        // The simulated fix reaches the listener that startLocationUpdates registered, and idle()
        // lets saveLocation run before the clock call.
        shadowOf(systemLocationManager).simulateLocation(Location("gps").apply {
            latitude = 6.4474
            longitude = 3.3903
            time = System.currentTimeMillis()
        })
        idle()
        apiService.clockInWithStaffCode("SF001", upload(Color.GRAY)).await()
        // The coordinates, stored with Double.toString, reach the service unchanged.
        assertEquals("6.4474", service.records.last().fields["deviceLatitude"])
        assertEquals("3.3903", service.records.last().fields["deviceLongitude"])
        // The device id sent is the same one deviceIdentification keeps returning.
        assertEquals(appPreference.deviceIdentification(), service.records.last().fields["deviceId"])
    }
}
