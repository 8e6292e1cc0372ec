package app.screens

import android.view.KeyEvent
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.TdFormField
import listeners.ErrorListener
import listeners.ScreenListener

/**
 * Interface that defines callbacks passed to ViewControllers to allow for operation on their
 * views and content
 */
interface ScreenCallbacks : ScreenListener, ErrorListener {

    fun showMessage(message: String)

    /**
     * Nullable, so callers must handle a missing screen.
     */
    fun getScreenData() : FormScreen?

    fun handleFieldAction(action: FieldAction?, field: FormField?)

    /**
     * Returns a Boolean, so each implementation decides what the result means for the key event.
     */
    fun onKeyEvent(field: TdFormField, event: KeyEvent): Boolean

    fun onFocusChanged(field: TdFormField)

    fun setFieldValue(value: String, field: FormField)

    // The current value of the field
    fun getCurrentValue(): String?

    /**
     * Receives an allergy entered on the allergy entry screen (FormScreen.modalDelegate).
     */
    interface AllergyCallback {
        fun onSave(reactantId: String, reactantName: String, code: String, reactionName: String, nameFromList: Boolean, statusQuestion: Boolean)
    }

    /**
     * Receives a medication entered on the medication entry screen (FormScreen.modalDelegate).
     */
    interface MedicationCallback {
        fun onSave(medicationId: String, medicationName: String, codeFormat: String, dosage: String, frequencyId: String?, frequency: String, statusQuestion: Boolean)
    }
}
