package com.alvalix.sundry_food_clock

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.onNavDestinationSelected

/**
 * The start: the toolbar as action bar above the navigation host, home first, and a request for
 * the location permission that every clock call needs.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Only fine location is checked. When it is missing, both fine and coarse are asked for,
        // and LocationManager checks again before each framework call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 0 is never read back in this class.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                0
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * The Settings item's id is the Settings destination's, so the navigation controller opens it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The cast throws if the nav_host_fragment container holds anything other than a
        // NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return item.onNavDestinationSelected(navHostFragment.navController) || super.onOptionsItemSelected(item)
    }
}
