/*
 * Extension helpers query and tidy a FormScreen's fields. Views of fields flagged
 * delete-on-back-pressed can be detected and detached, and detaching makes the check return false.
 */
package app.util

import android.view.ViewGroup
import app.ui.FieldLabels
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import org.json.JSONObject

fun FormScreen.hasDeleteOnBackPressedView(): Boolean {
    return fields.filter { field -> field.params.contains("TDFieldOptionDeleteOnBackPressed") }.any {  field -> field.view != null }
}

fun FormScreen.removeDeleteOnBackPressedViews() {
    fields.filter { field -> field.params.contains("TDFieldOptionDeleteOnBackPressed") }.forEach { field ->
        val view = field.view
        (view?.parent as? ViewGroup)?.let {it.removeView(view)}
        field.view = null
    }
}

val FormScreen.allFields: List<FormField> get() {
    // Builds a fresh list on each call: regular fields first, then footer fields.
    return mutableListOf<FormField>().apply {
        addAll(fields)
        addAll(footerFields)
    }
}

fun FormScreen.hasFieldRules(): Boolean {
    // Footer fields are not checked.
    fields.forEach { field ->
        if (field.rules.any()){
            return true
        }
    }
    return false
}

fun FormScreen.findField(name: String, featureFlag: Boolean): FormField? {
    return FieldLabels.findFirst(fields + footerFields, featureFlag) {
        it.name == name
    }
}

fun FormScreen.getScreenData(): JSONObject? {
    return data?.get("screen_data") as? JSONObject
}
