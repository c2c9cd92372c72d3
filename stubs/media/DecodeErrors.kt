// Replacement for the media library's error factory: the IOException thrown for undecodable data.
package media

import java.io.IOException

object DecodeErrors {
    fun create(cause: Throwable, message: String): IOException = IOException(message, cause)
}
