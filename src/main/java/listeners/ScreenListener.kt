package listeners

/**
 * What a screen offers its views (the screen side of app.screens.ScreenCallbacks).
 */
interface ScreenListener
