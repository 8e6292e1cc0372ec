/*
 * Builds a two-line label on every read, from ApiClient's base url and the package's versionName.
 */
package debug

import api.ApiClient
import com.gardafen.members.sdk.GardafenSdk

/**
 * What a debug build shows on its screens: the server it talks to and the app's version.
 */
object DebugInfo {
    @JvmStatic
    val label: String
        get() {
            val context = GardafenSdk.appContext
            // Reads the versionName of this app's own package from PackageManager.
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            return "Server: ${ApiClient.baseUrl}\nVersion: $version"
        }
}
