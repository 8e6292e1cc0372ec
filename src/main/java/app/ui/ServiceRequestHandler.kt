/*
 * Each ServiceType's requestAccess calls exactly one of these methods and passes itself, so the
 * handler knows which requirement it answers.
 */
package app.ui

/** Asks the user for the device services and permissions that a screen requires. */
interface ServiceRequestHandler {
    fun startBluetoothService(request: ServiceType)
    fun completeRequest(request: ServiceType)
    fun requestLocationPermission(request: ServiceType)
    fun requestLocationServices(request: ServiceType, e: Exception)
    fun requestVideoPermissions(request: ServiceType)
}
