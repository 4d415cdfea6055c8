/*
 * Gives the page fine location permission checks and requests, location updates, and a way to open
 * this app's system settings. A permission request that opens the system dialog stores the
 * caller's callback in callBackSave, and continueCallCallBackSave later answers it with the
 * outcome as result. start registers locationListener, which pushes each fix into the page by
 * running gpsChange in the WebView, and stop or beforeDestory unregisters it. locationManager is
 * set in init, so init must run before start, stop or beforeDestory.
 */
package com.tordenia.seagull.bridge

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
import com.tordenia.seagull.BridgeCommon
import com.tordenia.seagull.BuildConfig
import com.tordenia.seagull.MainActivity
import kotlin.jvm.functions.Function1
import kotlin.reflect.KFunction
import org.json.JSONObject

class GpsBridge: BridgeCommon() {
    /**
     * Holds the callback of the latest request that opened the system dialog; a newer request
     * replaces it, and answering it does not clear it.
     */
    private var callBackSave: KFunction<Unit>?= null
    private lateinit var locationManager: LocationManager

    override fun init(webView: WebView, mContext: MainActivity) {
        super.init(webView, mContext)

        locationManager = this.mContext.getSystemService(LocationManager::class.java)
    }

    /**
     * Does nothing when no request has been stored; otherwise replies with result set to res.
     */
    fun continueCallCallBackSave(res: Boolean) {
        this.callBackSave?.let {
            val resPermiss = JSONObject()
            resPermiss.put("result", res)
            (it as Function1<JSONObject, Unit>).invoke(resPermiss)
        }
    }

    private val locationListener: LocationListener = object: LocationListener {
        override fun onLocationChanged(location: Location) {
            val longitude = location.longitude
            val latitude = location.latitude
            // Latitude goes first, so a fix at 48.1 N, 11.5 E runs gpsChange(48.1,11.5) in the
            // page.
            webView.evaluateJavascript("gpsChange($latitude,$longitude)", null)
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }

    fun requestPermission(params: JSONObject, callBack: KFunction<Unit>) {
        val res = JSONObject()
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            res.put("result", true)
            (callBack as Function1<JSONObject, Unit>).invoke(res)
        } else if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // A rationale is due when the user has denied before, and the dialog is asked for
            // again with request code 1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                callBackSave = callBack
                ActivityCompat.requestPermissions(mContext, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),1)
            } else {
                // Without a rationale the preference flag tells a first request (false, so the
                // dialog opens) from a permanent denial (true, so the reply is result false at
                // once with no dialog).
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
                val hasRequestedBefore = sharedPreferences.getBoolean("ACCESS_FINE_LOCATION_requested", false)
                if (hasRequestedBefore) {
                    res.put("result", false)
                    (callBack as Function1<JSONObject, Unit>).invoke(res)
                } else {
                    callBackSave = callBack
                    ActivityCompat.requestPermissions(mContext, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),1)
                }
            }
        }
    }

    // result: 1 granted, 2 rationale should be shown, 3 not requested yet, 4 already requested and denied
    fun checkPermission(params: JSONObject, callBack: KFunction<Unit>) {
        val res = JSONObject()
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            res.put("result", 1)
            (callBack as Function1<JSONObject, Unit>).invoke(res)
        } else if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                res.put("result", 2)
                (callBack as Function1<JSONObject, Unit>).invoke(res)
            } else {
                // As in requestPermission, the ACCESS_FINE_LOCATION_requested flag splits the
                // no-rationale case into 3 when unset and 4 when set.
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
                val hasRequestedBefore = sharedPreferences.getBoolean("ACCESS_FINE_LOCATION_requested", false)
                if (hasRequestedBefore) {
                    res.put("result", 4)
                    (callBack as Function1<JSONObject, Unit>).invoke(res)
                } else {
                    res.put("result", 3)
                    (callBack as Function1<JSONObject, Unit>).invoke(res)
                }
            }
        }
    }

    fun start(params: JSONObject, callBack: KFunction<Unit>) {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Uses GPS when the device lists it, else the network provider, with a 5000 ms minimum
            // interval and a 5 metre minimum distance; without the permission nothing is
            // registered.
            if (locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    5000, 5F, locationListener)
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    5000, 5F, locationListener)
            }
        }
    }

    fun stop(params: JSONObject, callBack: KFunction<Unit>) {
        locationManager.removeUpdates(locationListener)
    }

    fun turnOpenSettings(params: JSONObject, callBack: KFunction<Unit>) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI points the settings screen at this app's own details page, where its
        // permissions can be changed.
        val uri = Uri.fromParts("package", BuildConfig.APPLICATION_ID, null)
        intent.setData(uri)
        mContext.startActivity(intent)
    }

    override fun beforeDestory() {
        // Unregisters the listener so fixes stop reaching the WebView once the bridge is torn
        // down.
        locationManager.removeUpdates(locationListener)
    }
}
