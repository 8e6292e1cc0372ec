/*
 * Tracks the shown page of a Pagination, starting at its page, and derives the item indexes on it:
 * pageSize 10, total 25 and page 2 give 20 until 25 and no next page.
 */
package app.soltetix.pagination

import com.gardafen.members.sdk.data.FormScreen

/**
 * The page of a templated list that its screen shows.
 */
open class PaginationState(val screen: FormScreen, val pagination: Pagination) {
    var page = pagination.page

    fun hasNextPage() = (page + 1) * pagination.pageSize < pagination.total

    fun hasPreviousPage() = page > 0

    /** The indexes of the items on the page. */
    fun visibleRange(): IntRange =
        page * pagination.pageSize until minOf(pagination.total, (page + 1) * pagination.pageSize)
}
