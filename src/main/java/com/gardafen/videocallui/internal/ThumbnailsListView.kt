package com.gardafen.videocallui.internal

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.OverScroller
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import model.ComplexId
import units.dp

/**
 * A [ConstraintLayout] subclass which allows the user to see a list of thumbnails horizontally or
 * vertically based on the current [orientation] settings.
 *
 * Essentially, this view uses a [Flow] helper which enables us to wrap the children across a range of
 * measures. On top of that we've implemented touch gesture listeners allowing for the clipped
 * content to be reachable and clickable.
 *
 * You can set a callback with [onItemClick] in order to know which item within the
 * list has been clicked. This callback will deliver the [ThumbnailItem] back which you can use to
 * apply your action to.
 */
public class ThumbnailsListView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private val viewHolders = mutableListOf<ViewHolder>()

    private val flow = Flow(context).apply {
        id = generateViewId()

        // Zero bias anchors the packed chain at the start edge, so scroll offsets begin at 0.
        setHorizontalBias(0f)
        setVerticalBias(0f)

        setOrientation(Flow.HORIZONTAL)

        // WRAP_NONE keeps every thumbnail on one line; whatever overflows is reached by scrolling,
        // not wrapping.
        setWrapMode(Flow.WRAP_NONE)

        setHorizontalStyle(Flow.CHAIN_PACKED)
        setVerticalStyle(Flow.CHAIN_PACKED)

        setHorizontalGap(8.dp)
        setVerticalGap(8.dp)
    }

    private lateinit var overScroller: OverScroller

    private lateinit var gestureDetector: GestureDetector

    private lateinit var gestureListener: GestureDetector.SimpleOnGestureListener

    // Flow.VERTICAL lays the thumbnails out in a row and scrolls horizontally,
    // Flow.HORIZONTAL lays them out in a column and scrolls vertically.
    var orientation = Flow.VERTICAL
        set(value) {
            field = value

            // Stops any fling and returns to the origin, because an offset on the old axis means
            // nothing on the new one.
            overScroller.forceFinished(true)
            scrollTo(0, 0)

            ViewCompat.postInvalidateOnAnimation(this)

            when (value) {
                Flow.VERTICAL -> flow.setOrientation(Flow.HORIZONTAL)
                Flow.HORIZONTAL -> flow.setOrientation(Flow.VERTICAL)
            }
        }
    /**
     * Sets an action listener that will be invoked when any item within the list gets clicked.
     */
    public var onItemClick: ((ThumbnailItem) -> Unit)? = null

    init {
        // Animates thumbnails being added and removed.
        layoutTransition = LayoutTransition()
        addView(flow)

        initGestures()

        // Runs the setter once so the Flow gets its orientation. This must follow initGestures,
        // because the setter touches the lateinit overScroller.
        orientation = orientation

        if (isInEditMode) {
            setItems((0..10).map { index ->
                ThumbnailItem(
                    complexId= ComplexId(id= "id#$index", mediaStreamId= "mediaStreamId#$index"),
                    label= "#$index",
                    hasAudio= index % 2 == 1,
                    hasVideo= false,
                    isScreenSharing= false,
                    isSpeaking= index % 2 == 0,
                    videoView= null,
                    layoutSpecs= ThumbnailLayoutSpecs(itemWidthPx = 100.dp, itemHeightPx = 128.dp)
                )
            })
        }
    }

    private fun bindViewHolder(viewHolder: ViewHolder) {
        val item = viewHolder.thumbnailItem

        viewHolder.thumbnailContainer.apply {
            layoutParams = ConstraintLayout.LayoutParams(
                item.layoutSpecs.itemWidthPx,
                item.layoutSpecs.itemHeightPx
            )

            item.videoView?.let {
                setVideoView(view = it , screenSharing = item.isScreenSharing)
            } ?: clearVideoView()

            setLabel(item.label)
            setNoAudioIconVisible(visible = item.hasAudio.not())
            setNoVideoIconVisible(visible = item.hasVideo.not())
            setSpeaking(speaking = item.isSpeaking)
        }
    }

    /**
     * Removing items can shrink the content, so an offset past the new end is pulled back to it.
     */
    private fun clampScroll() {
        when (orientation) {
            Flow.HORIZONTAL -> {
                if (scrollY > contentBottom) {
                    overScroller.forceFinished(true)
                    scrollTo(0, contentBottom)
                }
            }

            Flow.VERTICAL -> {
                if (scrollX > contentRight) {
                    overScroller.forceFinished(true)
                    scrollTo(contentRight, 0)
                }
            }
        }
    }

    private fun initGestures() {
        overScroller = OverScroller(context)

        gestureListener = object : GestureDetector.SimpleOnGestureListener() {

            private fun isOver(event: MotionEvent, view: View): Boolean {
                // Child bounds are in content coordinates, and subtracting the scroll gives
                // on-screen bounds. Example: left 400 with scrollX 300 appears at x 100.
                return event.x >= view.left - scrollX
                        && event.x <= view.right - scrollX
                        && event.y >= view.top - scrollY
                        && event.y <= view.bottom - scrollY
            }

            override fun onDown(e: MotionEvent): Boolean {
                overScroller.forceFinished(true)
                ViewCompat.postInvalidateOnAnimation(this@ThumbnailsListView)

                // Returning true on down keeps the rest of the gesture coming; the down also halts
                // a running fling.
                return true
            }

            override fun onScroll(
                e1: MotionEvent,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                overScroller.forceFinished(true)

                when (orientation) {
                    Flow.HORIZONTAL -> {
                        // distanceY is the previous minus the current position, so adding it moves
                        // content with the finger. Sub-pixel fractions are dropped.
                        val scrollY = (scrollY + distanceY.toInt())
                            .coerceIn(minimumValue = 0, maximumValue = contentBottom)

                        scrollTo(0, scrollY)
                    }

                    Flow.VERTICAL -> {
                        val scrollX = (scrollX + distanceX.toInt())
                            .coerceIn(minimumValue = 0, maximumValue = contentRight)

                        scrollTo(scrollX, 0)
                    }
                }

                ViewCompat.postInvalidateOnAnimation(this@ThumbnailsListView)

                return true
            }

            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                overScroller.forceFinished(true)

                when (orientation) {
                    Flow.HORIZONTAL -> {
                        // Velocity is negated because a downward fling must reduce scrollY; the
                        // fling range is 0 to contentBottom.
                        overScroller.fling(
                            0, scrollY,
                            0, -velocityY.toInt(),
                            0, 0,
                            0, contentBottom
                        )
                    }

                    Flow.VERTICAL -> {
                        overScroller.fling(
                            scrollX, 0,
                            -velocityX.toInt(), 0,
                            0, contentRight,
                            0, 0
                        )
                    }
                }

                ViewCompat.postInvalidateOnAnimation(this@ThumbnailsListView)

                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Every touch is intercepted, so children never get touches directly. A tap is
                // routed to the first container under it.
                viewHolders.find { isOver(e, it.thumbnailContainer) }?.thumbnailContainer?.performClick()

                return true
            }
        }

        gestureDetector = GestureDetector(context, gestureListener)
    }

    /**
     * Replaces existing items with the ones provided in the [items] list. Containers are created
     * for new items, updated for changed ones and removed for items no longer in the list.
     *
     * @param items The items to set into the list.
     */
    public fun setItems(items: List<ThumbnailItem>) {
        // filter makes a copy, so removing from viewHolders inside forEach is allowed. Removed
        // containers are also dropped from the Flow's referenced ids.
        viewHolders.filter { holder -> items.any { it.complexId == holder.thumbnailItem.complexId}.not() }.forEach {
            viewHolders.remove(it)

            it.thumbnailContainer.clearVideoView()

            removeView(it.thumbnailContainer)

            flow.removeView(it.thumbnailContainer)
        }

        val sortedViewHolders = items.map { item ->
            viewHolders.find { it.thumbnailItem.complexId == item.complexId }.let { viewHolder ->
                if (viewHolder == null) {
                    val thumbnailContainer = ThumbnailContainer(context).apply {
                        // Flow tracks its members by id, so each container needs a generated,
                        // unique id.
                        id = View.generateViewId()
                    }

                    ViewHolder(thumbnailContainer = thumbnailContainer, thumbnailItem = item).apply {
                        viewHolders.add(this)
                        bindViewHolder(this)

                        addView(thumbnailContainer)
                    }
                } else {
                    viewHolder.apply {
                        // Data class equality decides the rebind; an equal item leaves its
                        // container untouched.
                        if (item != thumbnailItem) {
                            thumbnailItem = item

                            bindViewHolder(this)
                        }
                    }
                }
            }
        }

        // The listener reads holder.thumbnailItem at click time, so after a rebind it delivers the
        // latest item.
        sortedViewHolders.forEach { holder ->
            holder.thumbnailContainer.setOnClickListener { onItemClick?.invoke(holder.thumbnailItem) }
        }

        // The order of these ids sets the display order, matching items. Items sharing a complexId
        // reuse one container.
        flow.setReferencedIds(sortedViewHolders.map { it.thumbnailContainer.id }.toIntArray())

        clampScroll()
    }

    override fun onRequestSendAccessibilityEvent(
        child: View?,
        event: AccessibilityEvent?
    ): Boolean {
        if (event?.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            child?.let { v ->
                overScroller.forceFinished(true)

                when (orientation) {
                    Flow.HORIZONTAL -> {
                        // Centers the focused child. Example: height 300 and a 100 tall child at y
                        // 500 give 500 - 100 = 400, which is then clamped.
                        val scrollY = (v.y.toInt() - (height / 2 - v.height / 2))
                            .coerceIn(minimumValue = 0, maximumValue = contentBottom)

                        scrollTo(0, scrollY)
                    }
                    Flow.VERTICAL -> {
                        val scrollX = (v.x.toInt() - (width / 2 - v.width / 2))
                            .coerceIn(minimumValue = 0, maximumValue = contentRight)

                        scrollTo(scrollX, 0)
                    }
                }

                ViewCompat.postInvalidateOnAnimation(this)
            }
        }

        return super.onRequestSendAccessibilityEvent(child, event)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        /*
             This is important, we must always intercept all touch events. Only
             the gesture detector will propagate to particular children if the touch
             point matches the one of its associated container.
        */
        return true
    }

    /**
     * gestureDetector handles all scrolling, flinging and tap routing.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    override fun computeScroll() {
        super.computeScroll()

        // While a fling runs, each computeScroll applies the scroller's current position.
        if (overScroller.computeScrollOffset()) {
            scrollTo(overScroller.currX, overScroller.currY)
        }
    }

    /**
     * Children always include the Flow, so maxOf never sees an empty sequence. Example: a lowest
     * bottom of 500 in a 300 tall view gives 200; shorter content gives 0.
     */
    private val contentBottom: Int
        get() = children.maxOf { view -> view.bottom }
            .minus(measuredHeight)
            .coerceAtLeast(0)

    private val contentRight: Int
        get() = children.maxOf { it.right }
            .minus(measuredWidth)
            .coerceAtLeast(0)

    /**
     * Represents the layout specs to apply to a thumbnail. Normally this should match the child
     * view dimensions of [ThumbnailsListView].
     */
    @ExposedCopyVisibility
    public data class ThumbnailLayoutSpecs internal constructor(
            val itemWidthPx: Int,
            val itemHeightPx: Int
    )

    /**
     * Represents one of the thumbnail items that can be displayed within the list.
     */
    @ExposedCopyVisibility
    public data class ThumbnailItem internal constructor(internal val complexId: ComplexId,
                                                         internal val label: String?,
                                         internal val hasAudio: Boolean,
                                         internal val hasVideo: Boolean,
                                         internal val isScreenSharing:Boolean,
                                        internal val isSpeaking:Boolean,
                                        internal val videoView: View?,
                                        internal val layoutSpecs: ThumbnailLayoutSpecs,
                         )

    private data class ViewHolder(
        val thumbnailContainer: ThumbnailContainer,
        var thumbnailItem: ThumbnailItem
    )

    companion object
}
