/*
 * Supplies the shared screen context that actions and handlers read through their getters on every
 * use, such as the activity, navigators, current screen, session and event handler.
 */
package provider

import android.view.View
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormScreen
import api.ApiRequest
import api.ResponseEvent
import screens.Navigator
import screens.ScreenController

interface VcDataProvider {
    val sdkContext: ActivityBase
    val dataStore: FormScreen?
    val params: HashMap<String, Any>
    val navigator: Navigator
    var eventHandler: ApiRequest?
    val currentScreen: ScreenController
    val session: ResponseEvent
    val activity: MainActivity
    val views: LinkedHashMap<String, View?>?
}
