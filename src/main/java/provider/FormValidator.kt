/*
 * Collects validation errors for the current form screen, reading views, screen data and the
 * pending request through the shared VcDataProvider. getFormErrors flattens the screen's fields
 * and keeps one field per group name, preferring one whose view already shows an error. It drops
 * fields whose view is not a FieldValidator, then checks each one that remains. Group views add
 * only a group message; other fields run password and card-expiry checks by name before falling
 * back to the view's own validity, and each view's error state is set or cleared along the way.
 * The provider's views and dataStore must be non-null before any call, or the getters throw.
 */
package provider

import android.view.View
import api.ApiRequest
import app.ui.AppUtils
import app.ui.FieldLabels
import app.ui.FieldValidator
import app.ui.TdLog
import app.util.StringResources
import app.util.ViewUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.FormErrorModel
import com.gardafen.members.sdk.views.TdFormField
import json.JsonParser
import json.JsonDeserializers as JsonParserRegistry
import org.json.JSONObject
import java.util.Calendar

class FormValidator(private val vcDataProvider: VcDataProvider) {
  /**
   * Re-read from the provider on every access and keyed by field name, so lookups such as
   * "username" or "billing.exp_year" see the views present at the time of the call.
   */
  private val fieldViews: LinkedHashMap<String, View?>
    get() = vcDataProvider.views!!

  private val screenData: FormScreen
    get() = vcDataProvider.dataStore!!

  private val request: ApiRequest?
    get() = vcDataProvider.eventHandler

  /**
   * Returns null when either view is not a TdFormField, so a missing year view skips the check.
   */
  private fun checkCardExpiryMonth(field: FormField, yearField: View?): String? {
    val monthTdUiElement = field.view as? TdFormField ?: return null
    val yearTdUiElement = yearField as? TdFormField ?: return null

    // Calendar.MONTH is zero-based, so one is added to compare with a 1–12 month entry.
    val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    val expMonth = AppUtils.parseInt(monthTdUiElement.getFieldValue())
    val expYear = AppUtils.parseInt(yearTdUiElement.getFieldValue())
    // The month matters only in the current year: with the current month 5, an entry of month 4 in
    // this year fails, month 5 passes, and any month in a later year passes here.
    return if (expYear == currentYear && expMonth < currentMonth) {
      StringResources.localize("Your credit card is expired.")
    } else null
  }

  private fun checkCardExpiryYear(field: FormField): String? {
    val yearTdUiElement = field.view as? TdFormField ?: return null

    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    val expYear = AppUtils.parseInt(yearTdUiElement.getFieldValue())
    // The accepted range is the current year through the current year plus ten, both inclusive;
    // anything earlier is reported as expired and anything later as invalid.
    return if (expYear < currentYear) {
      StringResources.localize("Your credit card is expired.")
    } else if (expYear > currentYear + 10) {
      StringResources.localize("Expiration year is invalid.")
    } else null
  }

  private fun checkPasswordConfirmation(field: FormField): String? {
    // The password is looked up in the screen's top-level fields by name, not through fieldViews.
    val passwordField = FormField.getFieldByName(screenData.fields, "password")
    val passwordTdUiElement = passwordField?.view as? TdFormField
    val password = passwordTdUiElement?.getText()
    val passwordConfirmationTdUiElement = field.view as? TdFormField
    val passwordConfirmation = passwordConfirmationTdUiElement?.getText()
    // If only one side can be read, null differs from the text and the mismatch message is
    // returned; if neither can be read, both are null and no error is raised.
    return if (password != passwordConfirmation) StringResources.localize("Password Confirmation does not match Password.") else null
  }

  private fun checkPasswordNotUsername(field: FormField): String? {
    // The check runs only on screens that also have a password_confirmation view.
    if (!this.fieldViews.containsKey("password_confirmation")) {
      return null
    }
    val passwordTdUiElement = field.view as? TdFormField
    val password = passwordTdUiElement?.getText()
    var username: String? = null
    // A username view on the screen takes precedence over a username value in the pending
    // request's params.
    if (this.fieldViews.containsKey("username")) {
      username = (this.fieldViews.get("username") as? TdFormField)?.getText()
    } else if (request?.params?.containsKey("username") == true) {
      try {
        username = request?.params?.get("username") as? String
      } catch (re: Exception) {
        username = null
      }
    }

    // This is a case-sensitive substring test, so username "ann" with password "joanna1" fails,
    // while "Ann" with the same password passes.
    return if (!username.isNullOrEmpty() && !password.isNullOrEmpty() && password.contains(username ?: "")) {
      StringResources.localize("Password cannot contain the word your username")
    } else null
  }

  fun getFormErrors(): List<FormErrorModel> {
    val errors = ArrayList<FormErrorModel>()
    /*
        Fields are arranged in groups, so flatten the screen fields and keep one field per group name
     */
    val fieldsGroupedByGroupName = LinkedHashMap<String, FormField>()
    val screenFields = ArrayList<FormField>()
    // Nested fields are flattened first so that grouped children take part in the grouping below.
    for (field in screenData.fields) {
      screenFields.addAll(FieldLabels.flattenFields(field))
    }
    // copy fields with group name having view with error message on top of the group
    for (formField in screenFields) {
      val view = formField.view
      val groupNameJsonString = AppUtils.getFieldProperty(formField, "groupName")
      // The groupName property may be a JSONObject or a plain String; parseJsonString accepts
      // either form.
      val groupName = parseJsonString(groupNameJsonString)
      if (groupName.isNullOrEmpty()) {
        // Ungrouped fields are keyed by their own name, so a duplicate name keeps the later field.
        fieldsGroupedByGroupName[formField.name] = formField
      } else {
        val fieldGroup = fieldsGroupedByGroupName.get(groupName)
        // A stored field is replaced only when its view shows no error and the current view does,
        // so the first erroring field of a group is the one reported.
        val setNewErrorGroupField = (fieldGroup?.view is FieldValidator) && (fieldGroup?.view as? FieldValidator)?.hasError() == false && (view is FieldValidator) && view.hasError()
        if (fieldGroup == null || setNewErrorGroupField) {
          // store the current item if it is the first of its group, or if it has an error while the stored item has none
          fieldsGroupedByGroupName[groupName] = formField
        }
      }
    }

    // Holds only the entries whose view can report errors, so the cast to FieldValidator below
    // cannot fail.
    val fieldsNotGrouped = LinkedHashMap<String, FormField>()
    for ((key, value) in fieldsGroupedByGroupName) {
      // keep only the fields whose view can show an error
      val fieldView = value.view
      if (fieldView !is FieldValidator) {
        continue
      }
      fieldsNotGrouped[key] = value
    }
    for ((key, formField) in fieldsNotGrouped) {
      val errorHandler = formField.view as FieldValidator
      val isViewGroup = ViewUtils.isGroupView(formField.view)
      if (isViewGroup) {
        // if this is group view and has group error, add error and proceed to next item
        if (errorHandler.hasError()) {
          val groupErrorMessage = AppUtils.getFieldProperty(formField, "groupErrorMessage")
          var errorMessageToUse = parseJsonString(groupErrorMessage)
          // Without a group error message, the map key is used as the text: the group name, or the
          // field name for an ungrouped field.
          if (errorMessageToUse == null) errorMessageToUse = key
          errors.add(FormErrorModel(formField, errorMessageToUse))
        }
        continue
      }
      var additionalError: String? = null
      // Each expiry month is checked against the year view of the same prefix, looked up in
      // fieldViews.
      when (formField.name) {
        "password" -> additionalError = checkPasswordNotUsername(formField)
        "password_confirmation" -> additionalError = checkPasswordConfirmation(formField)
        "billing.exp_year" -> additionalError = checkCardExpiryYear(formField)
        "billing.exp_month" -> additionalError = checkCardExpiryMonth(formField, fieldViews.get("billing.exp_year"))
        "exp_year" -> additionalError = checkCardExpiryYear(formField)
        "exp_month" -> additionalError = checkCardExpiryMonth(formField, fieldViews.get("exp_year"))
        "cc_info.exp_year" -> additionalError = checkCardExpiryYear(formField)
        "cc_info.exp_month" -> additionalError = checkCardExpiryMonth(formField, fieldViews.get("cc_info.exp_year"))
      }
      // A name-specific error takes precedence over the view's own error message.
      var message = additionalError
      val isValid = errorHandler.isValid
      if (!isValid && message.isNullOrEmpty()) {
        message = errorHandler.getFieldErrorMessage()
      }
      // A valid field with no extra error has its error status cleared, so errors left from an
      // earlier call are removed.
      if (isValid && message.isNullOrEmpty()) {
        errorHandler.setErrorStatus(false)
        continue
      }
      // The message and status are set on the view before its formErrorModel is read, so the model
      // added to the list reflects them.
      errorHandler.setErrorMessage(message)
      errorHandler.setErrorStatus(true)
      errors.add(errorHandler.formErrorModel)
    }
    return errors
  }

  // A JSON object is parsed with the registered String parser; otherwise the value is used if it is a String
  private fun parseJsonString(jsonString: Any?): String? {
    if (jsonString is JSONObject) {
      // A missing registry entry is logged and gives a null parser, so a JSONObject then falls
      // through to the String cast below and yields null.
      val jsonStringParser = JsonParserRegistry.runCatching {
        @Suppress("UNCHECKED_CAST")
        jsonDeserializableMap[String::class] as JsonParser<String>?
          ?: throw IllegalStateException("No [" + JsonParser::class.simpleName + "] found for class " + String::class + ". It should be added manually to " + JsonParserRegistry::class.qualifiedName + ".jsonDeserializableMap")
      }.onFailure { TdLog.logError(JsonParserRegistry, it.message) }.getOrNull()
      val parsed = jsonStringParser?.fromJsonOrNull(jsonString)
      if (parsed != null) {
        return parsed
      }
    }
    return jsonString as? String
  }

  companion object
}
