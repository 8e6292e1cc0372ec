package app.soltetix.pagination

import app.screens.FieldListListener
import app.soltetix.builder.TemplateBuilder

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
        page = state.page
    }
}
