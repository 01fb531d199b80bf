// Stand-in for Flutter's BinaryMessenger: routes a method call by channel name to the handler that
// the platform side registered for that channel, and hands the reply back to the caller.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** What the Dart side does: sends [call] on [channel]; a channel without a handler is not implemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(call, reply)
    }
}
