package controls

/** What the user asked for with the call's control buttons. */
enum class ControlEvent { MUTE, CAMERA_TOGGLE, CAMERA_SWAP, HANGUP, MENU }
