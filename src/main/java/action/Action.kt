/*
 * One no-argument hook; implementations hold whatever state the action needs.
 */
package action

/**
 * A field action's behaviour, run when the action fires.
 */
interface Action {
    fun execute()
}
