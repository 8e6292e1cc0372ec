/*
 * The two connection states passed to ConnectionStateListener.
 */
package model

enum class ConnectionState { CONNECTED, DISCONNECTED }
