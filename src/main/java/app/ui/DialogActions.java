/*
 * Callback pair for a dialog's confirm and dismiss actions.
 */
package app.ui;

public interface DialogActions {
    void onConfirm();
    void onDismiss();
}
