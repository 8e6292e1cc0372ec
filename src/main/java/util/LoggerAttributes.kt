/*
 * Each function attaches one keyed attribute, and a null id is logged as an empty string.
 */
package util

import logging.Logger

fun Logger.withTag(tag: String): Logger = with("tag", tag)

fun Logger.withSessionId(sessionId: String?): Logger = with("sessionId", sessionId.orEmpty())

fun Logger.withParticipantId(id: String?): Logger = with("participantId", id.orEmpty())
