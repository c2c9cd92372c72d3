// Replacement for the engine's binary messaging: the messenger that carries bytes on named
// channels, and the codec that turns messages into bytes and back.
package messaging

interface Messenger {
    /** Registers [handler] for [channel], or removes the registration when it is null. */
    fun setMessageHandler(channel: String, handler: BinaryHandler?, taskQueue: TaskQueue?)

    interface TaskQueue

    fun interface BinaryHandler {
        fun onMessage(message: ByteArray?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: ByteArray?)
    }
}

interface Codec {
    fun encodeMessage(message: Any?): ByteArray?

    fun decodeMessage(bytes: ByteArray?): Any?
}
