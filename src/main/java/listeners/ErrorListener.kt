package listeners

/**
 * What takes the errors of a screen's views (the error side of app.screens.ScreenCallbacks).
 */
interface ErrorListener
