package action

import com.gardafen.members.sdk.MainActivity
import provider.VcDataProvider
import screens.Navigator

class BackNavigationAction(private val vcDataProvider: VcDataProvider) : Action {
    override fun execute() {
        // go back in the modal navigator if there is one, otherwise in the activity's navigator
        val modal: Navigator? = navigator.modalNavigator()
        // Only one navigator goes back per call, never both.
        if (modal != null) {
            modal.goBack()
        } else {
            activity.navigator.goBack()
        }
    }

    /**
     * These getters read the provider on each access, so execute() uses the current activity and
     * navigator.
     */
    private val activity:MainActivity get() = vcDataProvider.activity
    private val navigator get() = vcDataProvider.navigator


}
