package app.util

import android.content.Context
import codecs.PresetCodec
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Holds the Context that WebViews are made with and the instances that messages refer to by
 * identifier.
 */
class InstanceRegistrar(val context: Context) {
    private val instances = HashMap<Long, Any>()

    fun add(instance: Any, identifier: Long) {
        instances[identifier] = instance
    }

    fun instance(identifier: Long): Any? = instances[identifier]

    /** A codec that writes a held instance as a reference and reads a reference back as it. */
    fun createCodec(): PresetCodec = object : PresetCodec(3) {
        override fun writeValue(out: DataOutputStream, value: Any?) {
            val identifier = instances.entries.firstOrNull { it.value === value }?.key
            if (identifier == null) {
                super.writeValue(out, value)
            } else {
                out.writeByte(INSTANCE_REFERENCE)
                out.writeLong(identifier)
            }
        }

        override fun readValueOfType(type: Int, input: DataInputStream): Any? =
            if (type == INSTANCE_REFERENCE) instance(input.readLong()) else super.readValueOfType(type, input)
    }

    private companion object {
        const val INSTANCE_REFERENCE = 128
    }
}
