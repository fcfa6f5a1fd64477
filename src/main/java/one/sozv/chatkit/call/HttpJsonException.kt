/*
 * Carries an HTTP status code and raw response body, both repeated in the message.
 */
package one.sozv.chatkit.call

internal class HttpJsonException(
    val statusCode: Int,
    val responseBody: String,
) : IllegalStateException("HTTP $statusCode: $responseBody")
