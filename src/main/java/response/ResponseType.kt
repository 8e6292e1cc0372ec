/*
 * The kinds of body that ResponseMapper.parse can read.
 */
package response

enum class ResponseType { HEARTBEAT }
