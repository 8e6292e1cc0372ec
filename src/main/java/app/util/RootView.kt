/*
 * Pairs each root view kind with its string key, plus an UNKNOWN entry. The companion inherits
 * EnumLookup over this enum.
 */
package app.util

import app.enums.EnumLookup
import app.ui.HasString

private enum class RootView(override val string: String) : HasString {
    CONTAINER_ROOT_VIEW("container"),
    FOOTER_ROOT_VIEW("footer"),
    PROGRESS_BAR_ROOT_VIEW("progressBar"),
    SCREEN_CONTAINER_ROOT_VIEW("screenContainer"),
    UNKNOWN("");

    companion object : EnumLookup<RootView>(RootView::class)
}
