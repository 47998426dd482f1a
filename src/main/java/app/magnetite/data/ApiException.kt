/*
 * An IOException that also carries a numeric code, which is 0 when omitted.
 */
package app.magnetite.data

import java.io.IOException

class ApiException(message: String, val code: Int = 0) : IOException(message)
