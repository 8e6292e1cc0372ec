package model

/** Whether the call is joined with the microphone and the camera on. */
data class ConnectCallProperties(val audioEnabled: Boolean, val videoEnabled: Boolean)
