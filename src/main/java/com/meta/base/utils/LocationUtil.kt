package com.meta.base.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

object LocationUtil {

    /**
     * Latitude and longitude of the newest last known location of any enabled provider; an empty
     * map when there is none or no location permission is granted.
     */
    fun getLocations(context: Context): Map<String, String> {
        // Either location permission is enough to read last known locations.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return emptyMap()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A provider that throws or has no fix is skipped; the newest fix across providers wins.
        val location = manager.getProviders(true)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return emptyMap()
        // Sent as plain decimal text, as 31.5 becomes "31.5".
        return mapOf("latitude" to location.latitude.toString(), "longitude" to location.longitude.toString())
    }
}
