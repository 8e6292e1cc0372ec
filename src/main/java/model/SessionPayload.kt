/*
 * Wraps a SessionConfig so that it can travel as one data object.
 */
package model

data class SessionPayload(val sessionConfig: SessionConfig)
