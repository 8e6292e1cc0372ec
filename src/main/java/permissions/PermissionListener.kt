/*
 * A callback pair for permission results, each naming the permission type that was decided.
 */
package permissions

/** A screen or field that hears of the permissions that its screen asked for. */
interface PermissionListener {
    fun onPermissionGranted(permissionType: PermissionType)
    fun onPermissionDenied(permissionType: PermissionType)
}
