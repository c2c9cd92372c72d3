// Replacement for a basic message channel: messages on its name are decoded with its codec, handed
// to its handler, and the handler's reply is encoded back.
package channels

import messaging.Codec
import messaging.Messenger

class MessageChannel(
    private val messenger: Messenger,
    private val name: String,
    private val codec: Codec,
    private val taskQueue: Messenger.TaskQueue?,
) {
    fun setHandler(handler: MessageHandler?) {
        val binaryHandler = handler?.let {
            Messenger.BinaryHandler { bytes, reply ->
                it.onMessage(codec.decodeMessage(bytes)) { value -> reply.reply(codec.encodeMessage(value)) }
            }
        }
        messenger.setMessageHandler(name, binaryHandler, taskQueue)
    }

    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: Reply)
    }

    fun interface Reply {
        fun reply(value: Any?)
    }
}
