// Replacement for the engine's standard message codec: a type tag before each value (null,
// Boolean, Int, Long, Double, String, ByteArray, List, Map). Subclasses add their own tags.
package codecs

import messaging.Codec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

open class PresetCodec(val preset: Int) : Codec {
    override fun encodeMessage(message: Any?): ByteArray? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        writeValue(DataOutputStream(bytes), message)
        return bytes.toByteArray()
    }

    override fun decodeMessage(bytes: ByteArray?): Any? =
        bytes?.let { readValue(DataInputStream(ByteArrayInputStream(it))) }

    /**
     * Unlike Flutter's StandardMessageCodec, this stub uses its own tag numbers and writes each
     * size as a fixed big-endian four-byte Int. Flutter's codec gives true and false separate
     * payload-free tags and writes sizes in a variable-length form with alignment. These bytes
     * therefore do not follow the real wire format.
     */
    protected open fun writeValue(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            is Boolean -> { out.writeByte(1); out.writeBoolean(value) }
            is Int -> { out.writeByte(2); out.writeInt(value) }
            is Long -> { out.writeByte(3); out.writeLong(value) }
            is Double -> { out.writeByte(4); out.writeDouble(value) }
            is String -> writeBytes(out, 5, value.toByteArray())
            is ByteArray -> writeBytes(out, 6, value)
            is List<*> -> {
                out.writeByte(7)
                out.writeInt(value.size)
                value.forEach { writeValue(out, it) }
            }
            is Map<*, *> -> {
                out.writeByte(8)
                out.writeInt(value.size)
                for ((key, item) in value) {
                    writeValue(out, key)
                    writeValue(out, item)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun writeBytes(out: DataOutputStream, type: Int, bytes: ByteArray) {
        out.writeByte(type)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    protected fun readValue(input: DataInputStream): Any? = readValueOfType(input.readUnsignedByte(), input)

    protected open fun readValueOfType(type: Int, input: DataInputStream): Any? = when (type) {
        0 -> null
        1 -> input.readBoolean()
        2 -> input.readInt()
        3 -> input.readLong()
        4 -> input.readDouble()
        5 -> String(readBytes(input))
        6 -> readBytes(input)
        7 -> List(input.readInt()) { readValue(input) }
        8 -> (1..input.readInt()).associate { readValue(input) to readValue(input) }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    private fun readBytes(input: DataInputStream) = ByteArray(input.readInt()).also { input.readFully(it) }
}
