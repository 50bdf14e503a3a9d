// Stand-in for Flutter's EventChannel (the engine is not served by any registry here): a named stream
// handler on the in-process messenger.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
