/*
 * Shows a survey question above a row holding a dismiss button and a submit button, sized 2:3.
 * Submit stays hidden until fieldView reports a choice, or is greyed and disabled while the voice
 * assistant is on. Submitting posts the answer in the background and then runs the survey field's
 * action.
 */
package form

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.ButtonFieldView
import com.gardafen.members.sdk.views.FieldHeaderView
import com.gardafen.members.sdk.views.RetryButton
import app.typography.FieldRenderer
import app.ui.FieldView
import app.ui.resolveColor
import api.ApiClient
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.screens.ScreenCallbacks

class SurveyWithButtonsView(
    activityBase: ActivityBase,
    override val field: FormField,
    private val viewController: ScreenCallbacks,
) : LinearLayout(activityBase), FieldView {
    /**
     * Holds the chosen answer; getFieldValue and sendRating both read it.
     */
    private val fieldView: FieldHeaderView = FieldHeaderView(activityBase, field)

    override fun getBottomMargin(): Int = 0

    /**
     * clear, refresh and setFieldValue do nothing, so the answer changes only through the user's
     * choice in fieldView.
     */
    override fun clear() {
    }

    override fun getFieldValue(): Any? = fieldView.fieldValue

    override fun refresh() {
    }

    override fun setFieldValue(fieldValue: Any) {
    }

    companion object Factory {
        private var typeName = "formSurveyWithButtons"

        /**
         * Inserts the view at index and reports the attachment only for a ConstraintLayout root;
         * it always returns true.
         */
        fun attachTo(
            context: ActivityBase,
            root: ViewGroup,
            field: FormField,
            index: Int,
            controllerActions: ScreenCallbacks,
        ): Boolean {
            val view = SurveyWithButtonsView(
                activityBase = context,
                field = field,
                viewController = controllerActions,
            )
            FieldRenderer.attachTo(
                view = view,
                root = root,
                index = index,
            )
            if (root is ConstraintLayout) {
                FieldRenderer.notifyAttached(context, field)
            }
            return true
        }

        fun getTypeName(): String = typeName
    }

    /**
     * Dismiss button as bold text, whose dialog action with value dismiss is handled by
     * viewController.
     */
    private fun createNegativeButtonField(): FormField {
        return FormField().apply {
            type = "text"
            title = GardafenSdk.baseHelper.getString("survey_negative_button")
            params = arrayListOf("TDFieldOptionBold")
            action = FieldAction().apply {
                type = "dialog"
                value = "dismiss"
            }
        }
    }

    /**
     * Has no action of its own; the submit click runs the survey field's action instead.
     */
    private fun createPositiveButtonField(): FormField {
        return FormField().apply {
            type = "callToActionButton"
            color = "purple"
            title = GardafenSdk.baseHelper.getString("survey_positive_button")
        }
    }

    private fun sendRating() {
        val formData = viewController.getScreenData()
        // Returns without sending when there is no screen data, no hidden field named consult_id,
        // or that field has no text.
        val consultId = formData
            ?.hiddenFields
            ?.firstOrNull {
                it.name == "consult_id"
            }?.text
            ?: return
        // Launched in GlobalScope, so the request is not cancelled along with this view, and its
        // result is ignored.
        GlobalScope.launch {
            GardafenSdk.apiClientInstance.makeApiCall(
                ApiClient.HttpMethod.POST,
                "/submit_rating",
                hashMapOf(
                    "answer" to fieldView.fieldValue,
                    "consult_id" to consultId,
                ),
                false,
            )
        }
    }

    private fun onSubmitClick(view: View) {
        // The rating request starts before the field action runs, so navigation caused by the
        // action does not stop it.
        sendRating()
        viewController.handleFieldAction(field.action, field)
    }

    private fun onNegativeClick(
        negativeButton: ButtonFieldView,
        view: View,
    ) {
        viewController.handleFieldAction(negativeButton.field.action, negativeButton.field)
    }

    init {
        orientation = VERTICAL

        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )

        val positiveButton = RetryButton(
            activityBase,
            createPositiveButtonField(),
        ).apply {
            // Zero width with weight 3 against the dismiss button's 2 gives submit 3/5 of the row,
            // for example 300 px of a 500 px bar.
            layoutParams = LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                3f,
            )
            // With the voice assistant on, the button is shown greyed and disabled until an answer
            // exists; otherwise it is INVISIBLE, which keeps its space in the row.
            if (GardafenSdk.isVoiceAssistantEnabled()) {
                setBackgroundColor(this@SurveyWithButtonsView.context.resolveColor("darkGray"))
                isEnabled = false
            } else {
                visibility = INVISIBLE
            }

            setOnClickListener(::onSubmitClick)
        }

        // Any selection enables and reveals submit; later selections reapply the same state.
        fieldView.setOnValueSelected {
            if (GardafenSdk.isVoiceAssistantEnabled()) {
                positiveButton.setBackgroundColor(context.resolveColor("purple"))
                positiveButton.isEnabled = true
            }
            positiveButton.visibility = VISIBLE
        }

        val negativeButton = ButtonFieldView(
            activityBase,
            createNegativeButtonField(),
        ).apply {
            layoutParams = LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                2f,
            )
            gravity = Gravity.CENTER
            // The listener goes on the first child rather than on the ButtonFieldView itself, and
            // passes the button so that its field's action is used.
            getChildAt(0)
                .setOnClickListener { view ->
                    onNegativeClick(this, view)
                }
        }

        val buttonBar = LinearLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
            orientation = HORIZONTAL
            addView(negativeButton)
            addView(positiveButton)
        }
        addView(fieldView)
        addView(buttonBar)

        // Links the field back to this view.
        field.view = this
    }
}
