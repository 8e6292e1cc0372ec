/*
 * One callback with the permission result arrays: the names requested and the grant codes.
 */
package app.ui;

/**
 * Receives the result of a permission request that the host activity made for a screen.
 */
public interface PermissionResultCallback {
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
