/*
 * Lets an object be given, and expose, the CallController it uses.
 */
package app.session

import app.call.CallController

interface AdapterHolder {
    var adapter: CallController?

    fun attachAdapter(adapter: CallController)
}
