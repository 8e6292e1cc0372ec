package model

/** A participant's id together with the id of one of its media streams. */
data class ComplexId(val id: String, val mediaStreamId: String)
