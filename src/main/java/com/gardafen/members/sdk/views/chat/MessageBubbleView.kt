/*
 * Rebuilds its action buttons from the field each time viewField is set, and keeps two pieces of
 * state across rebuilds: the set of disabled action types and the finished flag. updateActions
 * derives each button's enabled state from those two, so disableActions, finish and reset only
 * change the state and then call it. A tap on the whole bubble and a tap on a button both go
 * through the screen's performBubbleAction.
 */
package com.gardafen.members.sdk.views.chat

import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.screens.MessagingScreen
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import image.ImageLoader
import org.json.JSONArray

/**
 * A message of a chat room: the sender's avatar, the text, and a button for each action of the
 * message's data "actions" (its "title" on the button). The user's own messages
 * (TDFieldOptionRight) stand on the right. A tap on an actionable bubble runs its field's action.
 */
class MessageBubbleView(
    private val activity: MainActivity,
    field: FormField,
    private val screen: MessagingScreen,
) : LinearLayout(activity), MessageBubble {
    private val avatarView = ImageView(activity)
    private val textView = TextView(activity)
    private val actionsView = LinearLayout(activity).apply { orientation = VERTICAL }
    private val disabledTypes = HashSet<String>()
    private var finished = false

    var viewField: FormField = field
        set(value) {
            field = value
            bind()
        }

    var avatarImage: String? = null
        set(value) {
            field = value
            // A null or blank image hides the avatar and loads nothing.
            avatarView.visibility = if (value.isNullOrBlank()) GONE else VISIBLE
            if (!value.isNullOrBlank()) ImageLoader.load(activity, value, avatarView, null, false, true)
        }

    init {
        val size = (32 * resources.displayMetrics.density).toInt()
        avatarView.visibility = GONE
        addView(avatarView, LayoutParams(size, size))
        addView(LinearLayout(activity).apply {
            orientation = VERTICAL
            addView(textView)
            addView(actionsView)
        })
        setOnClickListener {
            // Runs only when the screen reports this bubble as actionable and the field has an
            // action; otherwise the tap is ignored.
            if (screen.isActionableBubble(this)) viewField.action?.let { screen.performBubbleAction(it, this) }
        }
        bind()
    }

    private fun bind() {
        gravity = if (viewField.params.contains("TDFieldOptionRight")) Gravity.END else Gravity.START
        textView.text = viewField.text
        // The old buttons are dropped before the new ones are built, so rebinding never doubles
        // them.
        actionsView.removeAllViews()
        // A missing or non-array "actions" entry yields no buttons, and entries that are not JSON
        // objects are skipped.
        val actions = viewField.data["actions"] as? JSONArray ?: JSONArray()
        for (i in 0 until actions.length()) {
            val json = actions.optJSONObject(i) ?: continue
            val action = FieldAction(json)
            actionsView.addView(Button(activity).apply {
                text = json.optString("title")
                // The tag carries the action so that updateActions can read its type.
                tag = action
                setOnClickListener { screen.performBubbleAction(action, this@MessageBubbleView) }
            })
        }
        updateActions()
    }

    private fun updateActions() {
        for (i in 0 until actionsView.childCount) {
            val button = actionsView.getChildAt(i)
            // Every child must be a button tagged in bind, or the cast fails. After
            // disableActions("a"), a button of type "a" is off and one of type "b" stays on;
            // finish turns both off; reset turns both back on.
            button.isEnabled = !finished && (button.tag as FieldAction).type !in disabledTypes
        }
    }

    override fun disableActions(vararg types: String) {
        // Types add up across calls, and a repeated type changes nothing.
        disabledTypes.addAll(types)
        updateActions()
    }

    /** The message is answered: none of its actions can be taken any more. */
    override fun finish() {
        finished = true
        updateActions()
    }

    override fun reset() {
        finished = false
        disabledTypes.clear()
        updateActions()
    }
}
