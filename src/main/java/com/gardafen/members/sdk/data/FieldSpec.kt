/*
 * Describes a card's look as plain data: every member defaults to null, so a partial definition
 * still builds, and the data classes compare by value.
 */
package com.gardafen.members.sdk.data

import org.json.JSONObject

/**
 * The style of a card field (its data): border, corners, fill, and the rows and dividers it holds.
 */
data class FieldSpec(
    val borderWidth: Number? = null,
    val borderColor: String? = null,
    val cornerRadius: Number? = null,
    val color: String? = null,
    val items: List<Item>? = null,
) {
    /**
     * The strings an Item's raw type can hold; compare against value.
     */
    enum class ItemType(val value: String) {
        ITEM("item"),
        DIVIDER("divider"),
    }

    /** One row ("item") or divider of the card; padding is in dp ({"left":..,"top":..}). */
    data class Item(
        val type: String?,
        val title: Text? = null,
        val subtitle: Text? = null,
        val details: Text? = null,
        val icon: Icon? = null,
        val padding: JSONObject? = null,
        val isHeader: Boolean? = null,
        val height: Number? = null,
    )

    /**
     * Any part may be absent; all but text default to null.
     */
    data class Text(
        val text: String?,
        val params: List<String>? = null,
        val textAlignment: String? = null,
        val textColor: String? = null,
        val relativeWidth: Number? = null,
        val links: List<Link>? = null,
    )

    /**
     * width is text, not a number, unlike the card's sizes.
     */
    data class Icon(val name: String?, val width: String? = null, val color: String? = null)
}
