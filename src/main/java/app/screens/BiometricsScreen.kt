/*
 * Drives a biometrics settings screen built from a "touchIDSwitch" switch field and an extra hint
 * text field added at load time. The switch reflects the biometrics flag in the user data from
 * GardafenSdk.eventBus. Toggling it on calls enableBiometrics, and toggling it off clears the flag
 * directly. Results reach setBiometricsResult through onResult. The field title, text and hint are
 * prepared before super.onScreenLoaded, and the views are only read after it. refreshSwitchState
 * then syncs the switch with device availability.
 */
package app.screens

import android.view.View
import biometrics.BiometricType
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.views.SwitchCellView
import app.util.StringResources
import screens.ScreenController
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen

class BiometricsScreen : ScreenController() {

    private var touchIdSwitchField: FormField? = null
    private var biometricsHintField: FormField? = null

    /**
     * Success only stores the flag. Failure resets the switch to the stored state and passes the
     * result on to the base controller.
     */
    fun setBiometricsResult(result: Boolean, requestCode: Int) {
        if (result) {
            GardafenSdk.eventBus.getUserData()?.setBiometricsEnabled(true)
        } else {
            refreshSwitchState()
            super.onResult(result, requestCode)
        }
    }

    private fun refreshSwitchState() {
        val switchView = touchIdSwitchField?.view as? SwitchCellView ?: return
        if (activity.biometricHelper.isAvailable) {
            val checkedChangeListener = switchView.checkedChangeListener
            // The listener is detached while the checked state is set in code, so this sync does
            // not run handleToggle.
            switchView.setOnCheckedChangeListener(null)
            switchView.setChecked(isBiometricsEnabled())
            switchView.setOnCheckedChangeListener(checkedChangeListener)
            switchView.isEnabled = true
            biometricsHintField?.view?.visibility = View.GONE
            return
        }
        // When biometrics are unavailable the switch is disabled and the hint text is shown.
        switchView.isEnabled = false
        biometricsHintField?.view?.visibility = View.VISIBLE
    }

    override fun onScreenLoaded(screen: FormScreen) {
        this.formScreen = screen
        touchIdSwitchField = FormField.getFieldByName(screen.fields, "touchIDSwitch")
        updateSwitchText()
        addBiometricsField()
        super.onScreenLoaded(screen)
        refreshSwitchState()
        (fieldViews["touchIDSwitch"] as SwitchCellView?)?.setOnCheckedChangeListener { _, isChecked ->
            handleToggle(isChecked)
        }
    }

    override fun onResume() {
        super.onResume()
        updateSwitchText()
        titleView?.text = formScreen.title
        refreshSwitchState()
    }

    override fun onResult(result: Boolean, requestCode: Int?) {
        setBiometricsResult(result, requestCode!!)
    }

    override fun onCancel() {
        navigator.goBack()
    }

    private fun isBiometricsEnabled(): Boolean = GardafenSdk.eventBus?.getUserData()?.hasBiometricsEnabled() ?: false

    private fun updateSwitchText() {
        touchIdSwitchField?.run {
            // The state is shown as "Y" or "N". The first option's name and value mirror it so the
            // field's value matches the text.
            val onOffText = if (!isBiometricsEnabled()) "N" else "Y"
            title = StringResources.localizeFormat("Use %s", activity.biometricHelper.biometricType.displayName)
            text = onOffText
            options.getOrNull(0)?.run {
                this.name = onOffText
                this.value = onOffText
            }
        }
    }

    private fun addBiometricsField() {
        val type = activity.biometricHelper.biometricType.displayName
        biometricsHintField = FormField().apply {
            this.type = "text"
            // A NONE type asks the user to enable it on the device. Any other type says it is
            // currently unavailable.
            this.title =
                if (activity.biometricHelper.biometricType == BiometricType.NONE) {
                    StringResources.localizeFormat(
                        "To use %s for the app, you must first have %s enabled on your device.",
                        type,
                        type
                    )
                } else {
                    StringResources.localizeFormat(
                        "%s is currently unavailable on this device. Please try again another time.",
                        type
                    )
                }
        }
        formScreen.fields.add(biometricsHintField)
    }

    private fun handleToggle(isEnabled: Boolean) {
        // When MainActivity.biometricsSupported is false, the toggle does not change the flag.
        if (!MainActivity.biometricsSupported) return
        if (isEnabled) {
            enableBiometrics()
        } else {
            GardafenSdk.eventBus.getUserData()?.setBiometricsEnabled(false)
        }
    }
}
