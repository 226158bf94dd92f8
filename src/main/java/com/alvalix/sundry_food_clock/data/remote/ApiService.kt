/*
 * Wraps the clock server's HTTP endpoints (employee lookup, image upload, attendance, enrollment,
 * device registration and login) behind methods that each return a LiveData. Each method builds an
 * AndroidNetworking request from its arguments plus the device location, device id and company
 * access code read from AppPreference at call time. It fires the request asynchronously and
 * returns the LiveData at once, and the listener fills it later or leaves it empty. Construction
 * must come first, because the init block sets up the networking client that every request here is
 * sent through. Login, device verification and the about call also write their results back into
 * AppPreference, so later requests and screens see the updated state.
 */
package com.alvalix.sundry_food_clock.data.remote

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.MutableLiveData

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndParsedRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.google.gson.reflect.TypeToken
import com.alvalix.sundry_food_clock.R
import com.alvalix.sundry_food_clock.data.local.prefs.AppPreference
import com.alvalix.sundry_food_clock.data.model.api.Employee
import com.alvalix.sundry_food_clock.data.model.api.Location
import com.alvalix.sundry_food_clock.data.model.api.response.AttendanceResponse
import com.alvalix.sundry_food_clock.data.model.api.response.ClockInResponse
import com.alvalix.sundry_food_clock.data.model.api.response.DeviceVerificationResponse
import com.alvalix.sundry_food_clock.data.model.api.response.EmployeeResponse
import com.alvalix.sundry_food_clock.data.model.api.response.ImageUploadResponse
import com.alvalix.sundry_food_clock.data.model.api.response.LocationResponse
import com.alvalix.sundry_food_clock.data.model.api.response.LoginResponse

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Built by hand with a Context rather than by the platform, so every resource lookup, toast and
 * preference read goes through the passed context rather than through the Application instance
 * itself.
 */
class ApiService(var context: Context) : Application() {
    /**
     * Every endpoint path is appended straight onto this value with no separator, so the resource
     * must end with one: a host "h/" plus "locations" gives "h/locations", while a host "h" would
     * give "hlocations".
     */
    val apiHost = context.getString(R.string.host)
    /**
     * Preferences are read while each request is built, not cached here, so a request carries
     * whatever location, device id and access code are stored at the moment the method is called.
     */
    val appPreference = AppPreference(context)

    /**
     * Property initialisers and init blocks run in declaration order, so apiHost and appPreference
     * already exist when onCreate runs; every new ApiService calls AndroidNetworking.initialize
     * again with a fresh client.
     */
    init {
        onCreate()
    }

    /**
     * AndroidNetworking must be initialised before any request here is built. The platform never
     * calls onCreate on an instance created by hand, so the constructor does.
     */
    override fun onCreate() {
        super.onCreate()
        // Connect, read and write timeouts are all 120 seconds, long enough for multipart image
        // uploads and slow clock-in calls before the library reports an ANError.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        // Passing the application context lets the networking library keep a context that is not
        // tied to the lifetime of the Activity or other component that created this service.
        AndroidNetworking.initialize(context.applicationContext, okHttpClient)
    }

    /**
     * Returns the LiveData before the request finishes; an observer gets the parsed employee on
     * success and null on any network or parse error, so null covers both a failed call and a body
     * whose data is empty.
     */
    fun getEmployee(staffCode: String): MutableLiveData<Employee?> {
        Log.d("Staff Code ", staffCode)
        val employeeData = MutableLiveData<Employee?>()
        // The library replaces {staffCode} with the path parameter.
        AndroidNetworking.get(apiHost + "employee/{staffCode}")
            .addPathParameter("staffCode", staffCode)
            .addQueryParameter("companyAccessCode", appPreference.companyAccessCode())
            .setPriority(Priority.HIGH)
            .getResponseOnlyFromNetwork()
            .build()
            .getAsObject(EmployeeResponse::class.java, object : ParsedRequestListener<EmployeeResponse> {
                override fun onResponse(employeeResponse: EmployeeResponse) {
                    // setValue delivers at once and is only allowed on the main thread, so this
                    // relies on the listener running there; the error path uses postValue, which
                    // queues the value instead.
                    employeeData.setValue(employeeResponse.data)
                    Log.d("Employee response ", employeeResponse.data.toString())
                }

                override fun onError(anError: ANError?) {
                    employeeData.postValue(null)
                    Log.d("Network Error Body ", anError?.errorBody.toString())
                    Log.d("Network Error Detail", anError?.errorDetail.toString())
                }
            })
        return employeeData
    }


    /**
     * The result starts as false and becomes true only when the server answers with HTTP 202; any
     * other status, such as 200 or 400, and any transport error leave it false.
     */
    fun addAzurePersonId(staffCode: String, personId: String): MutableLiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        // Seeding false means an observer attached right away sees a definite answer before the
        // call completes, and it may then see a second emission once the request succeeds.
        data.setValue(false)
        AndroidNetworking.post(apiHost + "azure/person_id")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("personId", personId)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response) {
                    if (response.code() == 202) {
                        data.setValue(true)
                    }
                }

                // Errors are only printed, so the LiveData keeps its initial false and the caller
                // cannot tell a failure from a non-202 response.
                override fun onError(anError: ANError) {
                    anError.printStackTrace()
                }
            })
        return data
    }

    /**
     * Follows the same 202-only rule as addAzurePersonId: true only on HTTP 202, false for every
     * other outcome, including errors, which are only printed.
     */
    fun updateImage(staffCode: String, imageUrl: String): MutableLiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        data.setValue(false)
        AndroidNetworking.post(apiHost + "image/update")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("imageUrl", imageUrl)
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response) {
                    if (response.code() == 202) {
                        data.setValue(true)
                    }
                }

                override fun onError(anError: ANError) {
                    anError.printStackTrace()
                }
            })
        return data
    }


    /**
     * Sends the file as the multipart part "image" to a fixed absolute address rather than to
     * apiHost, so changing the host resource does not move uploads. The returned URL is what the
     * clock-in, clock-out and enroll calls expect as imageUrl.
     */
    fun uploadImage(image: File): MutableLiveData<String> {
        val data = MutableLiveData<String>()
        AndroidNetworking.upload("https://clock-service.example/api/upload")
            .setPriority(Priority.HIGH)
            .addMultipartFile("image", image)
            .build()
            .getAsObject(ImageUploadResponse::class.java, object : ParsedRequestListener<ImageUploadResponse> {
                override fun onResponse(imageUploadResponse: ImageUploadResponse) {
                    // postValue is safe from any thread; on error nothing is posted, so an
                    // observer of this LiveData simply never fires.
                    data.postValue(imageUploadResponse.imageUrl)
                    Log.d("Upload Image Err ", imageUploadResponse.toString())
                }

                override fun onError(anError: ANError?) {
                    Log.d("Upload Image Err ", anError?.errorBody.toString())
                    Log.d("Upload Image Err ", anError?.errorDetail.toString())
                }
            })
        return data
    }

    /**
     * Returns the raw OkHttp Response alongside the parsed body so the caller can branch on the
     * status code even when parsing yields null. The employee's token is sent as personId, and the
     * four device fields come from AppPreference.
     */
    fun clockIn(employee: Employee, imageUrl: String): MutableLiveData<Pair<Response, ClockInResponse?>> {
        val data = MutableLiveData<Pair<Response, ClockInResponse?>>()
        AndroidNetworking.post(apiHost + "clockin")
            .setPriority(Priority.HIGH)
            .addBodyParameter("personId", employee.token)
            .addBodyParameter("staffCode", employee.staffCode)
            .addBodyParameter("account", employee.account)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build()
            .getAsOkHttpResponseAndParsed(
                TypeToken.get(ClockInResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<ClockInResponse> {
                    override fun onResponse(okHttpResponse: Response, response: ClockInResponse?) {
                        // Only the success path emits; transport errors are logged and leave the
                        // LiveData without a value.
                        data.setValue(Pair(okHttpResponse, response))
                    }

                    override fun onError(anError: ANError?) {
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                })
        return data
    }

    /**
     * Sends no staff code, only the image, device data and company access code, so which employee
     * the clock-in applies to can only be learned from the AttendanceResponse that comes back.
     */
    fun clockInAutomatic(imageUrl: String): MutableLiveData<Pair<Response, AttendanceResponse?>> {
        val data = MutableLiveData<Pair<Response, AttendanceResponse?>>()

        AndroidNetworking.post(apiHost + "employee/clockin/automatic")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", appPreference.companyAccessCode())
            .build()
            .getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(okHttpResponse: Response, response: AttendanceResponse?) {
                        Log.d("Clock in Automatic", response.toString())
                        data.setValue(Pair(okHttpResponse, response))
                    }

                    override fun onError(anError: ANError?) {
                        Log.d("Clock In Automatic Err ", anError?.errorBody.toString())
                        Log.d("CLock In Automatic Err ", anError?.errorDetail.toString())
                    }
                })
        return data
    }

    /**
     * Mirror of clockInAutomatic against the clock-out endpoint: same body fields, same Pair of
     * raw response and parsed AttendanceResponse, and nothing emitted on error.
     */
    fun clockOutAutomatic(imageUrl: String): MutableLiveData<Pair<Response, AttendanceResponse?>> {
        val data = MutableLiveData<Pair<Response, AttendanceResponse?>>()

        AndroidNetworking.post(apiHost + "employee/clockout/automatic")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", appPreference.companyAccessCode())
            .build()
            .getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(okHttpResponse: Response, response: AttendanceResponse?) {
                        data.setValue(Pair(okHttpResponse, response))
                    }

                    override fun onError(anError: ANError?) {
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                })
        return data
    }

    /**
     * Identifies the employee by staff code and adds manualVerification, a "Yes" or "No" string
     * derived from the stored boolean preference; for example, a stored true is sent as "Yes".
     */
    fun clockInWithStaffCode(staffCode: String, imageUrl: String): MutableLiveData<Pair<Response, AttendanceResponse?>> {
        val data = MutableLiveData<Pair<Response, AttendanceResponse?>>()
        AndroidNetworking.post(apiHost + "employee/clockin")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", appPreference.companyAccessCode())
            .addBodyParameter("manualVerification", if (appPreference.manualVerification()) "Yes" else "No")
            .build()
            .getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(okHttpResponse: Response, response: AttendanceResponse?) {
                        data.setValue(Pair(okHttpResponse, response))
                    }

                    override fun onError(anError: ANError?) {
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                })
        return data
    }

    /**
     * Same body as clockInWithStaffCode but without manualVerification; the caller reads the HTTP
     * status from the first element of the Pair to decide whether the clock-out went through.
     */
    fun clockOutWithStaffCode(staffCode: String, imageUrl: String): MutableLiveData<Pair<Response, AttendanceResponse?>> {
        val clockOutResponse = MutableLiveData<Pair<Response, AttendanceResponse?>>()
        AndroidNetworking.post(apiHost + "employee/clockout")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", appPreference.companyAccessCode())
            .build()
            .getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(okHttpResponse: Response, response: AttendanceResponse?) {
                        clockOutResponse.setValue(Pair(okHttpResponse, response))
                    }

                    override fun onError(anError: ANError?) {
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                })
        return clockOutResponse
    }

    /**
     * Enrollment uses the same body shape as the clock-in calls.
     */
    fun enroll(staffCode: String, imageUrl: String): MutableLiveData<Pair<Response, AttendanceResponse?>> {
        // As with the other Pair-returning calls, an observer sees a value only when a response
        // arrives; failures are logged and leave the LiveData empty.
        val enrollResponse = MutableLiveData<Pair<Response, AttendanceResponse?>>()
        AndroidNetworking.post(apiHost + "employee/enroll")
            .setPriority(Priority.HIGH)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("companyAccessCode", appPreference.companyAccessCode())
            .build()
            .getAsOkHttpResponseAndParsed(
                TypeToken.get(AttendanceResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<AttendanceResponse> {
                    override fun onResponse(okHttpResponse: Response, response: AttendanceResponse?) {
                        enrollResponse.setValue(Pair(okHttpResponse, response))
                    }

                    override fun onError(anError: ANError?) {
                        Log.d("Upload Image Err ", anError?.errorBody.toString())
                        Log.d("Upload Image Err ", anError?.errorDetail.toString())
                    }
                })
        return enrollResponse
    }

    /**
     * Sends a caller-supplied actualTimeIn string verbatim for a clock-in recorded earlier.
     * Because getAsObject hands over only the parsed body, the HTTP status is not exposed, and an
     * error leaves the LiveData empty.
     */
    fun clockInOffline(staffCode: String, imageUrl: String, timeIn: String): MutableLiveData<AttendanceResponse?> {
        val attendanceResponse = MutableLiveData<AttendanceResponse?>()
        AndroidNetworking.post(apiHost + "offline/clockin")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("imageUrl", imageUrl)
            .addBodyParameter("actualTimeIn", timeIn)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build()
            .getAsObject(AttendanceResponse::class.java, object : ParsedRequestListener<AttendanceResponse> {
                override fun onResponse(response: AttendanceResponse) {
                    Log.d("Offline clockIn", response.toString())
                    attendanceResponse.setValue(response)
                }

                override fun onError(anError: ANError?) {
                    Log.d("Offline clockIn Err", anError?.errorBody.toString())
                    Log.d("Offline Image Err ", anError?.errorDetail.toString())
                }
            })
        return attendanceResponse
    }

    /**
     * Reports the HTTP status code of the clock-out rather than a parsed body; the staff code
     * comes from the Employee and the time out is passed through unchanged.
     */
    fun clockOut(employee: Employee, timeOut: String): MutableLiveData<Int?> {
        val clockOutResponse = MutableLiveData<Int?>()
        val isClockedOut = MutableLiveData(false)
        AndroidNetworking.post(apiHost + "clockout")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", employee.staffCode)
            .addBodyParameter("actualTimeOut", timeOut)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response) {
                    // Whatever status code reaches onResponse is stored, so observers receive, for
                    // example, 202 or 409 alike and must interpret the number themselves.
                    clockOutResponse.setValue(response.code())
                    Log.d("Clock-out Response", response.toString())
                    if (response.code() == 202) isClockedOut.postValue(true)
                }

                // Transport failures emit nothing; the stack trace and error detail go only to the
                // log.
                override fun onError(anError: ANError) {
                    anError.printStackTrace()
                    Log.d("Clock-out Err", anError.errorDetail)
                    Log.d("Clock-out Err", anError.errorBody.orEmpty())
                }
            })
        return clockOutResponse
    }

    /**
     * Unlike clockOut, the code is posted only when it is 202, so for a 404 or any other status
     * the observer never fires, the same as on a transport error.
     */
    fun clockOutOffline(staffCode: String, timeOut: String): MutableLiveData<Int?> {
        val clockOutResponse = MutableLiveData<Int?>()
        val isClockedOut = MutableLiveData(false)
        AndroidNetworking.post(apiHost + "offline/clockout")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", staffCode)
            .addBodyParameter("actualTimeOut", timeOut)
            .addBodyParameter("deviceAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response) {
                    Log.d("Offline clockOut", response.toString())
                    if (response.code() == 202) {
                        isClockedOut.postValue(true)
                        clockOutResponse.postValue(response.code())
                    }
                }

                override fun onError(anError: ANError) {
                    anError.printStackTrace()
                    Log.d("Offline clockOut Err", anError.errorBody.orEmpty())
                }
            })
        return clockOutResponse
    }

    /**
     * Sends the staff code and this device's id, and emits the raw status code for any response
     * that reaches onResponse; errors are only logged.
     */
    fun verifyClock(employee: Employee): MutableLiveData<Int?> {
        val verifyClockResponse = MutableLiveData<Int?>()
        AndroidNetworking.post(apiHost + "verify_clock")
            .setPriority(Priority.HIGH)
            .addBodyParameter("staffCode", employee.staffCode)
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response) {
                    verifyClockResponse.setValue(response.code())
                    Log.d("Verify Clock Response ", response.toString())
                }

                override fun onError(anError: ANError) {
                    anError.printStackTrace()
                    Log.d("Verify Clock Error ", anError.errorBody.orEmpty())
                    Log.d("Verify Clock Error ", anError.errorDetail.toString())
                }
            })
        return verifyClockResponse
    }

    /**
     * Unauthenticated GET with no parameters; emits the data list from LocationResponse, which may
     * itself be null, and emits nothing on error.
     */
    fun getJobLocation(): MutableLiveData<List<Location?>?> {
        val locations = MutableLiveData<List<Location?>?>()
        AndroidNetworking.get(apiHost + "locations")
            .setPriority(Priority.HIGH)
            .build()
            .getAsObject(LocationResponse::class.java, object : ParsedRequestListener<LocationResponse> {
                override fun onResponse(response: LocationResponse) {
                    locations.setValue(response.data)
                }

                override fun onError(anError: ANError?) {
                    Log.d("Upload Image Err ", anError?.errorBody.toString())
                    Log.d("Upload Image Err ", anError?.errorDetail.toString())
                }
            })
        return locations
    }

    /**
     * Registers this device under an account and job location, sending the stored address as
     * locationAddress rather than the deviceAddress name the attendance calls use; the observer
     * receives the HTTP status code.
     */
    fun registerDevice(account: String, deviceName: String, jobLocation: String): MutableLiveData<Int?> {
        val registerDeviceResponse = MutableLiveData<Int?>()
        AndroidNetworking.post(apiHost + "device/register")
            .setPriority(Priority.HIGH)
            .addBodyParameter("account", account)
            .addBodyParameter("deviceName", deviceName)
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("jobLocation", jobLocation)
            .addBodyParameter("locationAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response) {
                    registerDeviceResponse.setValue(response.code())
                    Log.d("Register Device ", response.toString())
                }

                override fun onError(anError: ANError) {
                    anError.printStackTrace()
                    Log.d("Register Device Error ", anError.errorBody.orEmpty())
                    Log.d("Register Device Error ", anError.errorDetail.toString())
                }
            })
        return registerDeviceResponse
    }

    /**
     * The Pair holds exactly one non-null side: (null, body) when a response is parsed and (error,
     * null) when the request fails, so observers always receive a value here, unlike most other
     * methods.
     */
    fun login(companyAccessCode: String, userName: String, jobLocation: String): MutableLiveData<Pair<ANError?, LoginResponse?>> {
        val loginResponse = MutableLiveData<Pair<ANError?, LoginResponse?>>()
        AndroidNetworking.post(apiHost + "device/login")
            .setPriority(Priority.HIGH)
            .addBodyParameter("companyAccessCode", companyAccessCode)
            .addBodyParameter("username", userName)
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("jobLocation", jobLocation)
            .addBodyParameter("locationAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .build()
            .getAsOkHttpResponseAndParsed(
                TypeToken.get(LoginResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<LoginResponse> {
                    override fun onResponse(okHttpResponse: Response, response: LoginResponse) {
                        loginResponse.setValue(Pair(null, response))
                        // The body is delivered even when success is false, but only a successful
                        // login is persisted, so a rejected attempt leaves any previously saved
                        // login untouched.
                        if (response.success) {
                            appPreference.saveLoginInformation(response)
                        }
                        Log.d("Register Device ", response.toString())
                    }

                    override fun onError(anError: ANError) {
                        loginResponse.setValue(Pair(anError, null))
                        anError.printStackTrace()
                        Log.d("Register Device Error ", anError.errorBody.orEmpty())
                        Log.d("Register Device Error ", anError.errorDetail.toString())
                    }
                })
        return loginResponse
    }

    /**
     * Re-sends the access code, username and job location taken from a previously saved
     * LoginResponse to the verify endpoint, with fresh device id and location from preferences;
     * result and persistence rules match login.
     */
    fun verifyLogin(login: LoginResponse): MutableLiveData<Pair<ANError?, LoginResponse?>> {
        val loginResponse = MutableLiveData<Pair<ANError?, LoginResponse?>>()
        AndroidNetworking.post(apiHost + "device/verify")
            .setPriority(Priority.HIGH)
            .addBodyParameter("companyAccessCode", login.device.companyAccessCode)
            .addBodyParameter("username", login.device.userName)
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .addBodyParameter("jobLocation", login.device.jobLocation)
            .addBodyParameter("locationAddress", appPreference.deviceLocationAddress())
            .addBodyParameter("deviceLatitude", appPreference.deviceLocationLatitude())
            .addBodyParameter("deviceLongitude", appPreference.deviceLocationLongitude())
            .build()
            .getAsOkHttpResponseAndParsed(
                TypeToken.get(LoginResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<LoginResponse> {
                    override fun onResponse(okHttpResponse: Response, response: LoginResponse) {
                        loginResponse.setValue(Pair(null, response))
                        if (response.success) {
                            appPreference.saveLoginInformation(response)
                        }
                        Log.d("Register Device ", response.toString())
                    }

                    override fun onError(anError: ANError) {
                        loginResponse.setValue(Pair(anError, null))
                        anError.printStackTrace()
                        Log.d("Register Device Error ", anError.errorBody.orEmpty())
                        Log.d("Register Device Error ", anError.errorDetail.toString())
                    }
                })
        return loginResponse
    }

    /**
     * Hits the same verify endpoint as verifyLogin but with only the device id, and turns the
     * answer into the stored device-registration flag.
     */
    fun verifyDevice(): MutableLiveData<DeviceVerificationResponse> {
        val deviceVerificationResponse = MutableLiveData<DeviceVerificationResponse>()
        AndroidNetworking.post(apiHost + "device/verify")
            .setPriority(Priority.HIGH)
            .addBodyParameter("deviceId", appPreference.deviceIdentification())
            .build()
            .getAsOkHttpResponseAndParsed(
                TypeToken.get(DeviceVerificationResponse::class.java),
                object : OkHttpResponseAndParsedRequestListener<DeviceVerificationResponse> {
                    override fun onResponse(okHttpResponse: Response, response: DeviceVerificationResponse) {
                        Log.d("Verify Response", response.data.toString())
                        // On HTTP 204 the response is shown in a toast and registration is
                        // cleared; the status check below still runs afterwards.
                        if (okHttpResponse.code() == 204) {
                            Toast.makeText(this@ApiService.context, okHttpResponse.toString(), Toast.LENGTH_LONG).show()
                            appPreference.saveDeviceRegistration(false)
                        }
                        deviceVerificationResponse.setValue(response)
                        // Only the exact string "approved" marks the device as registered; for
                        // example, a status of "pending" or "Approved" stores false.
                        if (response.data.status == "approved") {
                            appPreference.saveDeviceRegistration(true)
                        } else {
                            appPreference.saveDeviceRegistration(false)
                        }
                    }

                    // On error no value is emitted and the stored registration flag is left as it
                    // was.
                    override fun onError(anError: ANError?) {
                        Log.d("Verify Device Err ", anError?.errorBody.toString())
                        Log.d("Verify Device Err ", anError?.errorDetail.toString())
                        Log.d("Verify Device Err ", anError?.errorCode.toString())
                    }
                })
        return deviceVerificationResponse
    }

    /**
     * Fire-and-forget: returns nothing, and a successful response body is stored verbatim in
     * preferences for later display.
     */
    fun getAboutInformation() {
        AndroidNetworking.get("${apiHost}about")
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                    appPreference.saveAboutInformation(response)
                }

                // Errors are ignored, so whatever about text was saved before stays in place.
                override fun onError(anError: ANError?) {}
            })
    }

    fun sendPersistedFaceToServer(persistedFaceId: String) {

    }
}
