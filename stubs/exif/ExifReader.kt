// Replacement for the EXIF reader: it reads a JPEG's APP1 "Exif" segment, the TIFF header's byte
// order and the entries of the first IFD. Data without EXIF has no attributes.
package exif

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ExifReader(input: InputStream) {
    var byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN
        private set
    private val attributes = HashMap<String, Attribute>()

    init {
        val jpeg = ByteBuffer.wrap(input.readBytes())
        try {
            if (jpeg.getShort().toInt() and 0xFFFF == 0xFFD8) {
                // Segments follow the start marker: a marker, then a big-endian length that counts
                // itself. Image data starts at the start-of-scan marker.
                while (jpeg.remaining() >= 4) {
                    val marker = jpeg.getShort().toInt() and 0xFFFF
                    val length = jpeg.getShort().toInt() and 0xFFFF
                    val start = jpeg.position()
                    if (marker == 0xFFE1 && jpeg.getInt() == 0x45786966 && jpeg.getShort().toInt() == 0) {
                        readTiff(jpeg.slice().limit(length - 8))
                        break
                    }
                    if (marker == 0xFFDA) break
                    jpeg.position(start + length - 2)
                }
            }
        } catch (e: RuntimeException) {
            // Truncated or malformed data gives no attributes.
        }
    }

    private fun readTiff(tiff: ByteBuffer) {
        byteOrder = when (tiff.getShort(0).toInt()) {
            0x4949 -> ByteOrder.LITTLE_ENDIAN
            0x4D4D -> ByteOrder.BIG_ENDIAN
            else -> return
        }
        tiff.order(byteOrder)
        val ifd = tiff.getInt(4)
        for (index in 0 until (tiff.getShort(ifd).toInt() and 0xFFFF)) {
            val entry = ifd + 2 + 12 * index
            val name = TAG_NAMES[tiff.getShort(entry).toInt() and 0xFFFF] ?: continue
            val value = ByteArray(4)
            tiff.position(entry + 8)
            tiff.get(value)
            attributes[name] = Attribute(tiff.getShort(entry + 2).toInt(), value)
        }
    }

    fun attribute(name: String): Attribute? = attributes[name]

    /** An IFD entry: its TIFF format and the four bytes of its value field, in the file's order. */
    class Attribute(val format: Int, private val value: ByteArray) {
        fun intValue(byteOrder: ByteOrder): Int {
            val buffer = ByteBuffer.wrap(value).order(byteOrder)
            return when (format) {
                3 -> buffer.getShort().toInt() and 0xFFFF
                4 -> buffer.getInt()
                else -> throw NumberFormatException("Format $format holds no integer")
            }
        }
    }

    private companion object {
        val TAG_NAMES = mapOf(0x0112 to "Orientation")
    }
}
