/*
 * Tests the side menu drawer, opened by touch events sent to the screen's scroll view and by
 * direct calls to dragTo and animateShow. Each touch-driven check idles the main looper for 300 ms
 * so the open or close animation finishes before state is read. While the menu is open, the main
 * view is hidden from accessibility and an overlay is shown; tapping that overlay or choosing a
 * row closes the menu again. The global MainActivity.menuEnabled switch and the navigator's
 * loading state both block opening, and TalkBack mode adds an announcement and moves focus to the
 * first row.
 */
package app.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.views.MenuButtonView
import form.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.App
import java.time.Duration

/**
 * The side menu, filled by the served screen "Menu" and pulled out from a screen's left edge
 * (density 1: the menu is 300 px wide, 20 px of it stay off-screen when open).
 */
@RunWith(RobolectricTestRunner::class)
class MenuDrawerTest {

    /**
     * Every event uses the same time for down and event time and a fixed y of 100, so only x and
     * the action vary.
     */
    private fun touch(view: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100f, 0))
    }

    /** Drags from the screen's left edge to x, lets go, and waits for the menu's animation. */
    private fun swipe(activity: MainActivity, x: Float) {
        val screen = activity.navigator.controller.scrollView
        // Starting at x 5 places the touch at the screen's left edge, where a drag can pull the
        // menu out.
        touch(screen, MotionEvent.ACTION_DOWN, 5f)
        touch(screen, MotionEvent.ACTION_MOVE, x)
        touch(screen, MotionEvent.ACTION_UP, x)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun anEdgeSwipeOpensTheMenuAndARowOpensItsScreen() {
        val activity = App.start()
        val menu = activity.menuDrawer
        // A release at 250 is far enough to open the menu; the third test shows that releasing at
        // 60 leaves it closed.
        swipe(activity, 250f)
        assertTrue(menu.isOpen)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, activity.mainView.importantForAccessibility)
        assertEquals(View.VISIBLE, activity.navigator.menuOverlay.visibility)
        val rows = menu.menuContainer.findViewById<ViewGroup>(ViewIds.MENU_ITEMS)
        // The second MenuButtonView in the rows is the one that opens the "FieldViews1" screen.
        val fieldsRow = (0 until rows.childCount).map { rows.getChildAt(it) }.filterIsInstance<MenuButtonView>()[1]
        fieldsRow.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Opening the screen finishes asynchronously, so the test waits for the navigator to
        // report its name.
        App.waitFor { activity.navigator.controller.formScreen.name == "FieldViews1" }
        assertFalse(menu.isOpen)
        assertEquals(View.GONE, activity.navigator.menuOverlay.visibility)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, activity.mainView.importantForAccessibility)
        // The row of the screen shown is marked active (its bar is the first child).
        assertEquals(View.VISIBLE, fieldsRow.getChildAt(0).visibility)
    }

    @Test
    fun theNewMessageIndicatorIsFoundPastANestedGroupWithoutOne() {
        val activity = App.start()
        val rows = activity.menuDrawer.menuContainer.findViewById<ViewGroup>(ViewIds.MENU_ITEMS)
        // Inserting an empty LinearLayout first makes the lookup step past a nested group that has
        // no indicator before it reaches a button.
        rows.addView(LinearLayout(activity), 0)
        val indicator = (0 until rows.childCount).map { rows.getChildAt(it) }.filterIsInstance<MenuButtonView>()[1].newMessageIndicator
        assertNotNull(indicator)
        assertSame(indicator, activity.menuDrawer.newMessageIndicator)
    }

    @Test
    fun theMenuStaysClosedWhenBusyDisabledOrLetGoEarlyFollowsDragsAndATapOnTheScreensClosesIt() {
        val activity = App.start()
        val menu = activity.menuDrawer
        swipe(activity, 60f)
        assertFalse(menu.isOpen)
        assertFalse((activity.navigator.controller.scrollView as com.gardafen.members.sdk.views.ScreenScrollView).menuDragging)
        activity.navigator.setLoading(true)
        // While the navigator is loading, animateShow refuses and returns false.
        assertFalse(menu.animateShow())
        activity.navigator.setLoading(false)
        MainActivity.menuEnabled = false
        // With the menu turned off globally, a drag hides the menu view instead of moving it; the
        // flag is set back right after so later checks run with it on.
        menu.dragTo(0f)
        assertEquals(View.INVISIBLE, menu.menuView.visibility)
        MainActivity.menuEnabled = true
        // Past the open position (-20) a drag is damped; far out it stops at the menu's width.
        menu.dragTo(30f)
        // Past the open position of -20, only part of the drag is applied: 30 times (1 - 1 / 1.95)
        // is about 14.6, giving an offset near -5.4.
        assertEquals(-20f + 30f * (1f - 1f / 1.95f), menu.offset, 0.01f)
        menu.dragTo(-1000f)
        // A drag far to the left stops at -300, the menu's full width.
        assertEquals(-300f, menu.offset, 0f)
        assertTrue(menu.animateShow())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // A tap on the overlay closes the open menu.
        activity.navigator.menuOverlay.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(menu.isOpen)
    }

    @Test
    fun withTalkBackTheOpenMenuIsAnnouncedAndTheReaderGoesToItsFirstRow() {
        val activity = App.start()
        App.talkBack(true)
        // TalkBack is turned off in finally so that a failed assertion cannot leave it on for
        // other tests.
        try {
            swipe(activity, 250f)
            val events = shadowOf(activity.getSystemService(AccessibilityManager::class.java)).sentAccessibilityEvents
            assertTrue(events.any { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT && it.text.toString() == "[Menu Open]" })
            assertTrue(events.any { it.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && it.text.toString() == "[Home]" })
        } finally {
            App.talkBack(false)
        }
    }
}
