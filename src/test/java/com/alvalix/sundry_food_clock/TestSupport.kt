package com.alvalix.sundry_food_clock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import clockservice.ClockService
import com.androidnetworking.AndroidNetworking
import okhttp3.OkHttpClient
import com.alvalix.sundry_food_clock.ui.registration.DeviceRegistrationViewModel
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Each Robolectric test gets a new Application, so this is read afresh on every use.
 */
val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Stands in for AndroidNetworking.initialize under Robolectric (see robolectric.properties): the
 * client that the app hands it also sends every request for the clock service's host to the
 * stand-in, on 127.0.0.1 over plain http.
 */
@Implements(AndroidNetworking::class)
class ShadowAndroidNetworking {
    companion object {
        /**
         * The interceptor reads this on every request, so requests go to the service started last.
         */
        var port = 0

        @JvmStatic
        @Implementation
        fun initialize(context: Context, okHttpClient: OkHttpClient) {
            // The field is set by reflection because it is not public; the same client, with the
            // interceptor added, is used for every request.
            AndroidNetworking::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null,
                okHttpClient.newBuilder().addInterceptor { chain ->
                    val request = chain.request()
                    val url = request.url()
                    chain.proceed(
                        if (url.host() != "clock-service.example") request
                        else request.newBuilder().url(url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build()
                    )
                }.build())
        }
    }
}

/** Starts the clock service stand-in, to which AndroidNetworking's clients then send its host. */
fun startClockService(service: ClockService = ClockService()): ClockService {
    ShadowAndroidNetworking.port = service.port
    return service
}

/** Logs this device in to the stand-in's company, as a device's registration does. */
fun ClockService.logIn() {
    // Waits up to five seconds for the login result and ignores it.
    DeviceRegistrationViewModel(RuntimeEnvironment.getApplication()).login(companyAccessCode, "front desk", locations[0]).await()
}

/**
 * Runs everything posted to the main looper, including the network callbacks posted there.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the stand-in answer and the main looper deliver, until done() holds or five seconds pass. */
fun waitUntil(done: () -> Boolean): Boolean {
    // Five seconds in all. The 5 ms sleeps give the server thread time to answer.
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(5)
        idle()
    }
    // Checked once more, so a condition met in the last pass still counts.
    return done()
}

fun <T> LiveData<T>.await(): T? {
    // An observer that does nothing makes the LiveData active and is never removed.
    observeForever {}
    // Returns null if no value was set within five seconds.
    waitUntil { isInitialized }
    return value
}

fun setNetworkConnected(connected: Boolean) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null active network reads as no connection; otherwise the connection is a Wi-Fi network
    // that is connected.
    shadowOf(connectivityManager).setActiveNetworkInfo(
        if (connected) ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        ) else null
    )
}

fun launchMain(): MainActivity {
    // AndroidViewModelFactory keeps the first Application it is given, as if for the process; each
    // Robolectric test has its own Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    // setup() takes the activity through create, start and resume; idle then runs what that
    // posted.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

val MainActivity.navHost get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

/**
 * The !! fails if the nav host has no fragment on screen.
 */
val MainActivity.currentFragment: Fragment get() = navHost.childFragmentManager.primaryNavigationFragment!!

fun photo(color: Int): Bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

/** Plays the system camera: answers the activity's last photo request with the photo, or with none. */
fun Activity.deliverPhoto(photo: Bitmap?) {
    // Throws if the activity has not started an activity for a result.
    val request = shadowOf(this).nextStartedActivityForResult
    // The camera's small photo comes back as the "data" extra of an ACTION_IMAGE_CAPTURE result.
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
    idle()
}
