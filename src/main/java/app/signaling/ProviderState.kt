/*
 * Defines four named provider-state constants: REMOTE, DONE, SURVEY and WAIT.
 */
package app.signaling

enum class ProviderState { REMOTE, DONE, SURVEY, WAIT }
