package extensions

import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/** The field's served data as a JSON object. */
fun FormField.toJson(): JSONObject = JSONObject(data)
