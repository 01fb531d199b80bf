// Stand-in for Flutter's MethodCall: a method name and its arguments (a map, or null).
package io.flutter.plugin.common

/**
 * Unlike Flutter, JSONObject arguments throw here.
 */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("arguments are not a map")
    }
}
