/*
 * Tells a camera video stream apart from a shared screen.
 */
package videocall

enum class VideoType { VIDEO, SCREEN_SHARING }
