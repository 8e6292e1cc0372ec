/*
 * Keeps the current page of a templated list. On each page move it rebuilds that page's fields
 * through the TemplateBuilder and hands them to the FieldListListener.
 */
package app.soltetix.pagination

import app.screens.FieldListListener
import app.soltetix.builder.TemplateBuilder
import com.gardafen.members.sdk.data.PaginationDirection

/**
 * The page state of a templated list as its screen sees it: the page of the given state, whose
 * items the builder makes for the delegate.
 */
class DefaultPaginationPresenter(
    val templateBuilder: TemplateBuilder,
    pagination: Pagination,
    state: PaginationState,
    val delegate: FieldListListener
) : PaginationState(state.screen, pagination) {
    init {
        // Starts from the given state's page, replacing the served pagination's page that the
        // superclass read.
        page = state.page
    }

    /** Moves to the next or the previous page and hands the fields of its items to the delegate. */
    fun movePage(direction: PaginationDirection) {
        page += if (direction == PaginationDirection.FORWARD) 1 else -1
        delegate.setFields(templateBuilder.build(visibleRange()).orEmpty())
    }
}
