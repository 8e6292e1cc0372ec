/*
 * Fills the drawer's side menu from a served screen. attach builds the screen through the base
 * controller, gives the content and the row container fixed ids, puts the content in the drawer
 * and registers this as the drawer's MenuListener. Binding rewires each field's tap so the drawer
 * closes first. The drawer then calls back to highlight, focus or restyle rows.
 */
package app.screens;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.MenuButtonView;

import app.ui.FieldView;
import app.ui.MenuDrawer;
import form.ViewIds;
import screens.ScreenController;

/**
 * The side menu's rows: the served screen "Menu", shown in the drawer's menu container. A tap on a
 * row closes the menu, then runs the row's action.
 */
public class MenuController extends ScreenController implements MenuListener {

    /** Builds the rows into the drawer (its content first in the menu container) and hears it. */
    public void attach(MainActivity activity, MenuDrawer drawer) {
        View content = attach(activity, activity.navigator);
        content.setId(ViewIds.MENU_CONTENT);
        container.setId(ViewIds.MENU_ITEMS);
        // Clears any earlier menu content, so attaching again leaves a single copy in the drawer.
        drawer.menuContainer.removeAllViews();
        drawer.menuContainer.addView(content);
        drawer.setListener(this);
    }

    @Override
    public void onScreenBound(FormScreen screen) {
        super.onScreenBound(screen);
        for (FormField field : screen.fields) {
            // The action runs only in animateHide's completion callback, so it starts after the
            // drawer has closed.
            field.clickActionListener = row -> activity.menuDrawer.animateHide(() -> handleAction(row.action, row));
        }
    }

    @Override
    public void selectItem(View item) {
        // Only MenuButtonView children count, and comparing by identity leaves exactly one active,
        // or none when item is not among them.
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            if (row instanceof MenuButtonView) {
                ((MenuButtonView) row).setActive(row == item);
            }
        }
    }

    @Override
    public void focusFirstItem() {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof MenuButtonView) {
                // Stops at the first button, so the screen reader lands on it and not on any later
                // row.
                container.getChildAt(i).performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
            }
        }
    }

    /** The rows take the current fonts and sizes again. */
    @Override
    public void refresh() {
        for (View row : fieldViews.values()) {
            if (row instanceof FieldView) {
                ((FieldView) row).refresh();
            }
        }
    }
}
