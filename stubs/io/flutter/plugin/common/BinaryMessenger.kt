// Stand-in for Flutter's messenger (the engine is not served by any registry here): in process, no
// codec, values passed as they are. Its Dart end is played by the start and the tests.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** What native code sent to Dart with invokeMethod, oldest first. */
    val sentToDart: MutableList<Pair<String, MethodCall>> = mutableListOf()

    /** A reply as Dart gets it; [done] turns true once the native side answers, from any thread. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null
        @Volatile var notImplemented = false

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            value = errorMessage
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }
    }

    /**
     * Dart calls [method] on [channel]; with no handler there it is not implemented, and an exception
     * that the handler throws comes back as an error with code "error", as in Flutter.
     */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel]
        try {
            if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: Exception) {
            reply.error("error", e.message, null)
        }
        return reply
    }

    /** Dart listens on [channel]; returns what reaches the sink. */
    fun listenFromDart(channel: String, arguments: Any? = null): List<Any?> {
        val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
        streamHandlers[channel]?.onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }
        })
        return events
    }

    fun cancelFromDart(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
