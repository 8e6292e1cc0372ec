package ui

import android.view.ViewGroup

/** The nearest ancestor with this id; null when none has it. */
fun android.view.View.findParentWithId(id: Int): ViewGroup? = app.ui.ViewAncestors.findAncestorById(this, id)
