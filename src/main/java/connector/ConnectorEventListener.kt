/*
 * A connector listener that receives connector events through handle.
 */
package connector

import events.ConnectorEvent

interface ConnectorEventListener : ConnectorListener {
    fun handle(event: ConnectorEvent)
}
