/*
 * Writes a location's latitude and longitude into a request's params; when the request or its
 * params is null, nothing is written.
 */
package app.util

import android.location.Location
import api.ApiRequest

/**
 * Puts the device's location into a screen's request.
 */
object LocationUtils {
    /** The request, when there is one, carries the location as "latitude" and "longitude". */
    @JvmStatic
    fun sendLocation(request: ApiRequest?, location: Location) {
        request?.params?.put("latitude", location.latitude)
        request?.params?.put("longitude", location.longitude)
    }
}
