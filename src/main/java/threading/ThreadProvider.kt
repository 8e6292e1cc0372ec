/*
 * Creates a new, unstarted Thread with the given name; callers must start it themselves.
 */
package threading

/**
 * Makes the app's worker threads.
 */
object ThreadProvider {
    fun newThread(runnable: Runnable, name: String): Thread = Thread(runnable, name)
}
