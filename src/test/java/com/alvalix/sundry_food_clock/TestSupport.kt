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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Starts the clock service stand-in and points AndroidNetworking at it: every request for the
 * service's host goes to 127.0.0.1 over plain http.
 */
fun startClockService(): ClockService {
    val service = ClockService()
    AndroidNetworking.initialize(context, OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        val url = request.url()
        chain.proceed(
            if (url.host() != "clock-service.example") request
            else request.newBuilder().url(url.newBuilder().scheme("http").host("127.0.0.1").port(service.port).build()).build()
        )
    }.build())
    return service
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the stand-in answer and the main looper deliver, until done() holds or five seconds pass. */
fun waitUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(5)
        idle()
    }
    return done()
}

fun <T> LiveData<T>.await(): T? {
    observeForever {}
    waitUntil { isInitialized }
    return value
}

fun setNetworkConnected(connected: Boolean) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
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
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

val MainActivity.navHost get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

val MainActivity.currentFragment: Fragment get() = navHost.childFragmentManager.primaryNavigationFragment!!

fun photo(color: Int): Bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

/** Plays the system camera: answers the activity's last photo request with the photo, or with none. */
fun Activity.deliverPhoto(photo: Bitmap?) {
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
    idle()
}
