package app.util

import android.view.View
import android.view.WindowInsets
import channels.MessageChannel

class ViewApi(val registrar: InstanceRegistrar?)

/**
 * Runs the View operation that [operation] selects on the View that a message names first, with
 * the rest of the message as its arguments, and replies with the result.
 */
class ViewApiHandler(private val viewApi: ViewApi, private val operation: Int) : MessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: MessageChannel.Reply) {
        reply.reply(replyOf { run(message as List<*>) })
    }

    private fun run(args: List<*>): Any? {
        val view = args[0] as View
        return when (operation) {
            0 -> view.scrollTo(intArg(args[1]), intArg(args[2]))
            1 -> view.scrollBy(intArg(args[1]), intArg(args[2]))
            2 -> listOf(view.scrollX.toLong(), view.scrollY.toLong())
            3 -> view.setVerticalScrollBarEnabled(args[1] as Boolean)
            4 -> view.setHorizontalScrollBarEnabled(args[1] as Boolean)
            5 -> view.setOverScrollMode(intArg(args[1]))
            6 -> view.setOnApplyWindowInsetsListener { _, _ -> WindowInsets.Builder().build() }
            else -> throw IllegalArgumentException("Unknown View operation: $operation")
        }
    }
}

/** Integers arrive as Long; the platform methods take Int. */
internal fun intArg(arg: Any?): Int = (arg as Long).toInt()

/** The reply to a message: the result alone, or the error's class name, its message and null. */
internal fun replyOf(operation: () -> Any?): List<Any?> =
    try {
        listOf(operation().takeUnless { it == Unit })
    } catch (e: Throwable) {
        listOf(e.javaClass.simpleName, e.message, null)
    }
