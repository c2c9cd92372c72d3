// Stand-in for the engine's side of the binary messenger: it keeps the handler of each channel
// name and delivers what the other side of the app sends on a name to that handler.
package engine

import messaging.Messenger

class EngineMessenger : Messenger {
    private val handlers = HashMap<String, Messenger.BinaryHandler>()

    override fun setMessageHandler(channel: String, handler: Messenger.BinaryHandler?, taskQueue: Messenger.TaskQueue?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands [message] to the handler of [channel]; [callback] gets its reply, or null without one. */
    fun send(channel: String, message: ByteArray?, callback: Messenger.BinaryReply) {
        handlers[channel]?.onMessage(message, callback) ?: callback.reply(null)
    }
}
