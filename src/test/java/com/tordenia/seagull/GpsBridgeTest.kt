/*
 * Tests GpsBridge with Robolectric playing the system: shadows grant the permission, set the
 * rationale flag and feed location fixes. The shadow activity only records a permission request,
 * so each test delivers the result itself through MainActivity.onRequestPermissionsResult with
 * code 1. checkPermission answers 1 when granted, 2 when a rationale is due, 3 before any request
 * and 4 after a denial with no rationale. requestPermission answers at once unless it must ask,
 * and tracking reports each fix to the page until it is stopped or the activity is destroyed.
 */
package com.tordenia.seagull

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.preference.PreferenceManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsBridgeTest {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION

    /**
     * Grants ACCESS_FINE_LOCATION to the test application, after the activity is already running.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine)

    /**
     * elapsedRealtimeNanos is derived from time so the two clocks agree: a time of 60_000 ms gives
     * 60_000_000_000 ns.
     */
    private fun fix(lat: Double, lng: Double, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        this.time = time
        elapsedRealtimeNanos = time * 1_000_000
    }

    @Test
    fun checkPermissionAnswersTheFourStates() {
        val page = Page(startMainActivity())
        // 3: never asked, no rationale due, not granted.
        assertEquals(3, page.call("GpsBridge", "checkPermission")!!.getInt("result"))

        page.send("GpsBridge", "requestPermission")
        page.activity.onRequestPermissionsResult(1, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_DENIED))
        // 4: the ACCESS_FINE_LOCATION_requested flag that MainActivity stored, with no rationale
        // due, marks a lasting denial.
        assertEquals(4, page.call("GpsBridge", "checkPermission")!!.getInt("result"))

        shadowOf(page.activity.packageManager).setShouldShowRequestPermissionRationale(fine, true)
        // 2: a rationale being due outranks the stored flag.
        assertEquals(2, page.call("GpsBridge", "checkPermission")!!.getInt("result"))

        grant()
        // 1: a granted permission outranks both.
        assertEquals(1, page.call("GpsBridge", "checkPermission")!!.getInt("result"))
    }

    @Test
    fun requestPermissionAsksOnceAndAnswersWhenTheResultArrives() {
        val page = Page(startMainActivity())
        val first = page.send("GpsBridge", "requestPermission")
        // There is no answer until the permission result comes back.
        assertNull(page.answer(first))
        val asked = shadowOf(page.activity).lastRequestedPermission
        // Code 1 is the code that MainActivity.onRequestPermissionsResult routes to GpsBridge.
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(fine), asked.requestedPermissions)
        page.activity.onRequestPermissionsResult(1, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(page.answer(first)!!.getBoolean("result"))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(page.activity).getBoolean("ACCESS_FINE_LOCATION_requested", false))

        // A lasting denial answers at once without asking again.
        assertFalse(page.call("GpsBridge", "requestPermission")!!.getBoolean("result"))
        assertSame(asked, shadowOf(page.activity).lastRequestedPermission)

        // With a rationale due it asks again, and a grant answers true.
        shadowOf(page.activity.packageManager).setShouldShowRequestPermissionRationale(fine, true)
        val again = page.send("GpsBridge", "requestPermission")
        assertEquals(1, shadowOf(page.activity).lastRequestedPermission.requestCode)
        page.activity.onRequestPermissionsResult(1, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(page.answer(again)!!.getBoolean("result"))

        grant()
        // Once the permission is granted, it answers true without making a request.
        assertTrue(page.call("GpsBridge", "requestPermission")!!.getBoolean("result"))
    }

    @Test
    fun trackingSendsEachFixToThePageUntilStopped() {
        val page = Page(startMainActivity())
        val locations = shadowOf(page.activity.getSystemService(LocationManager::class.java))
        page.send("GpsBridge", "start")
        // Without the permission, start registers no location listener.
        assertTrue(locations.locationUpdateListeners.isEmpty())

        grant()
        page.send("GpsBridge", "start")
        locations.simulateLocation(fix(59.91, 10.75, 0))
        // Each fix is evaluated in the page as gpsChange(latitude,longitude).
        assertEquals("gpsChange(59.91,10.75)", page.lastScript)
        locations.simulateLocation(fix(60.39, 5.32, 60_000))
        assertEquals("gpsChange(60.39,5.32)", page.lastScript)

        page.send("GpsBridge", "stop")
        locations.simulateLocation(fix(63.43, 10.39, 120_000))
        // After stop, the third fix reaches no listener, so the last script is still the one from
        // the second fix.
        assertEquals("gpsChange(60.39,5.32)", page.lastScript)
    }

    @Test
    fun destroyingTheActivityEndsTheUpdates() {
        grant()
        // The controller is kept so the test can run the activity's destroy.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val locations = shadowOf(controller.get().getSystemService(LocationManager::class.java))
        Page(controller.get()).send("GpsBridge", "start")
        assertEquals(1, locations.locationUpdateListeners.size)
        controller.destroy()
        // The bridges' beforeDestory, called from onDestroy, removes the listener that start
        // registered.
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }

    @Test
    fun turnOpenSettingsOpensThisAppsDetails() {
        val page = Page(startMainActivity())
        page.send("GpsBridge", "turnOpenSettings")
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The data URI is package: followed by the app's own package name.
        assertEquals("package:com.tordenia.seagull", intent.dataString)
    }
}
