// Stand-in for Flutter's MethodCall (the engine is not served by any registry here).
package io.flutter.plugin.common

import org.json.JSONObject

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * The value under [key] when the arguments are a map or a JSONObject; null when there are no
     * arguments or no such key. Other arguments throw ClassCastException, as in Flutter.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        is JSONObject -> arguments.opt(key) as T?
        else -> throw ClassCastException("arguments are neither a Map nor a JSONObject")
    }
}
