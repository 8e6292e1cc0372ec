package app.screens;

import android.view.View;

/**
 * Hears the side menu (app.ui.MenuDrawer) on behalf of the menu's rows.
 */
public interface MenuListener {
    /** Marks this row (a MenuButtonView) as the one whose screen shows. */
    void selectItem(View item);

    /** Moves the screen reader to the first row. */
    void focusFirstItem();

    /** Lays the rows out again. */
    void refresh();
}
