/*
 * Exposes location features to a WebView page as methods that BridgeCommon.runFunc can find by
 * name. Each method takes the JSON params and a callback, which is cast to a one-argument function
 * that receives a JSONObject. checkPermission reports `result` at once, or stores the callback and
 * asks the system for fine location access. start and stop register and remove one shared
 * listener, which pushes each GPS fix into the page. beforeDestory removes that listener during
 * teardown.
 */
package com.tordenia.seagull

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager
import kotlin.reflect.KFunction
import org.json.JSONObject

class GpsBridge : BridgeCommon() {
    /**
     * Callback kept while a permission request is pending; it is never cleared, so a later report
     * reuses the last one stored.
     */
    private var callBackSave: KFunction<Unit>? = null
    private lateinit var locationManager: LocationManager
    override fun init(webView: WebView, mContext: MainActivity) {
        super.init(webView, mContext)
        locationManager = mContext.getSystemService(
            LocationManager::class.java
        )
    }


    /**
     * Sends `{"result": res}` to the stored callback, and does nothing if no request has stored
     * one yet.
     */
    fun continueCallCallBackSave(res: Boolean) {
        callBackSave?.let { clbk ->
            var data = JSONObject()
            data.put("result", res)
            (clbk as Function1<JSONObject, Unit>).invoke(data)
        }
    }

    /**
     * When permission is granted, the callback gets true at once. When it is denied, the outcome
     * depends on the rationale flag and a stored preference, and it may arrive later through
     * continueCallCallBackSave.
     */
    fun checkPermission(params: JSONObject, callBack: KFunction<Unit>) {
        var data = JSONObject()
        if (mContext.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            data.put("result", true)
            (callBack as Function1<JSONObject, Unit>).invoke(data)
            return
        }
        if (mContext.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED
        ) {
            // Rationale is shown after an earlier refusal, so the system dialog is asked for again
            // with request code 1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    (mContext),
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                callBackSave = callBack
                ActivityCompat.requestPermissions(
                    (mContext),
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    1
                )
                return
            } else {
                var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)
                val hasRequestedBefore =
                    sharedPrefs.getBoolean("ACCESS_FINE_LOCATION_requested", false)

                // With no rationale and an earlier request on record, the answer is false without
                // asking again.
                if (hasRequestedBefore) {
                    data.put("result", false)
                    (callBack as Function1<JSONObject, Unit>).invoke(data)
                } else {
                    callBackSave = callBack
                    // This is the first time requesting this permission
                    ActivityCompat.requestPermissions(
                        (mContext),
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        1
                    )
                }
                return
            }
        }
    }

    fun start(params: JSONObject, callBack: KFunction<Unit>) {
        // Updates arrive at most every 5000 ms and only after moving at least 5 metres.
        val minTime = 5000L
        val minDistance = 5f
        // Without the permission, no updates are requested and the callback is not called.
        if (mContext.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                minTime,
                minDistance,
                locationListener
            )
        }
    }

    fun stop(params: JSONObject, callBack: KFunction<Unit>) {
        locationManager.removeUpdates(locationListener)
    }

    fun turnOpenSettings(params: JSONObject, callBack: KFunction<Unit>) {
        // Opens the system page for this app, where the user can grant the permission by hand.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts(
                "package",
                "com.tordenia.seagull",
                null
            )
        }
        mContext.startActivity(intent)
    }

    override fun beforeDestory() {
        locationManager.removeUpdates(locationListener)
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val lat = location.latitude
            val lng = location.longitude
            // Coordinates are written as JavaScript number literals, for example
            // `gpsChange(52.1,4.3)`.
            webView.evaluateJavascript("gpsChange($lat,$lng)", null);
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }

        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }
}
