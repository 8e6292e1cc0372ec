package app.ui

import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/** The field's "paletteInfo" data ({"paletteId": ...}), null when it names none. */
fun FormField.getPaletteInfo(): JSONObject? = data["paletteInfo"] as? JSONObject
