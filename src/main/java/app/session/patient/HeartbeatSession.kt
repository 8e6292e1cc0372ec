/*
 * Declares a session that holds a call adapter and can be given a heartbeat controller.
 */
package app.session.patient

import app.session.AdapterHolder
import app.session.Session
import app.signaling.HeartbeatController

interface HeartbeatSession : AdapterHolder, Session {
    fun initHeartbeat(heartbeat: HeartbeatController)
}
