/*
 * The kinds of permission reported through PermissionListener.
 */
package permissions

enum class PermissionType { LOCATION, VIDEO }
