/*
 * Holds a field's optional text and box styling, with each property null when the layout JSON does
 * not set it. fromJson maps each JSON key to the matching property and leaves absent or unreadable
 * values null.
 */
package com.gardafen.members.sdk.data

import app.typography.Dimension
import app.typography.FontFamily
import app.typography.ShapeStyle
import app.typography.TextAlign
import org.json.JSONObject

/**
 * How a field lays out and styles its text: its "layout" in the screen definition.
 */
data class LayoutInfo(
    val font: FontFamily? = null,
    val fontSize: Float? = null,
    val fontSizeMax: Float? = null,
    val letterSpacing: Float? = null,
    val lineHeight: Float? = null,
    val textAlign: TextAlign? = null,
    val backgroundStyle: ShapeStyle? = null,
    val width: Dimension? = null,
    val height: Dimension? = null,
    val aspectRatio: Float? = null,
    val innerPadding: com.gardafen.members.sdk.views.FieldPadding? = null,
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject?): LayoutInfo? {
            // A null object yields no LayoutInfo at all, rather than one with every property null.
            json ?: return null
            // Missing keys and values that optDouble cannot read as a number (it gives NaN) both
            // become null. For example, 14 gives 14f, while "abc" or an explicit JSON null gives
            // null.
            fun number(key: String) = if (json.has(key)) json.optDouble(key).takeIf { !it.isNaN() }?.toFloat() else null
            return LayoutInfo(
                font = FontFamily.getEnumFromValue(json.optString("font")),
                fontSize = number("fontSize"),
                fontSizeMax = number("fontSizeMax"),
                letterSpacing = number("letterSpacing"),
                lineHeight = number("lineHeight"),
                textAlign = TextAlign.fromValue(json.optString("textAlign")),
                backgroundStyle = ShapeStyle.fromValue(json.optString("backgroundStyle")),
                width = Dimension.parse(json.optString("width", null)),
                height = Dimension.parse(json.optString("height", null)),
                aspectRatio = number("aspectRatio"),
                innerPadding = json.optJSONObject("innerPadding")?.let { com.gardafen.members.sdk.views.FieldPadding(it) },
            )
        }
    }
}
