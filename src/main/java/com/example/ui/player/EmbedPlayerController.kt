/*
 * Builds a JavaScript call window.__zenith.cmd(name, arg) and runs it in the attached WebView. The
 * name is always JSON-quoted, and send turns the optional argument into a JS literal.
 */
package com.example.ui.player

import android.webkit.WebView
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Relays cmd() calls into the page loaded in [webView] through its
 * window.__zenith bridge.
 */
class EmbedPlayerController {
    /**
     * While null, send does nothing.
     */
    internal var webView: WebView? = null

    fun send(name: String, arg: Any? = null) {
        // Numbers, booleans and already-quoted strings are passed as JS literals; other values are quoted.
        val argStr = when (arg) {
            // Null or empty text adds no second argument, so cmd gets only the name.
            null -> ""
            is Number, is Boolean -> "," + arg.toString()
            is String -> if (arg.isEmpty()) "" else {
                // Numeric text is passed bare: send("seek", "3.5") runs cmd("seek",3.5).
                if (arg.toDoubleOrNull() != null || arg == "true" || arg == "false") {
                    "," + arg
                } else if ((arg.startsWith("\"") && arg.endsWith("\"")) ||
                    (arg.startsWith("'") && arg.endsWith("'"))
                ) {
                    "," + (quotedLiteral(arg) ?: JSONObject.quote(arg))
                } else {
                    "," + JSONObject.quote(arg)
                }
            }
            else -> "," + JSONObject.quote(arg.toString())
        }
        // The window.__zenith&& guard skips the call when the bridge is absent, and the null
        // callback drops any result.
        webView?.evaluateJavascript("window.__zenith&&window.__zenith.cmd(${JSONObject.quote(name)}$argStr)", null)
    }

    private fun quotedLiteral(arg: String): String? = try {
        val tokener = JSONTokener(arg)
        val value = tokener.nextValue()
        // Only a single string with nothing after it is accepted; "\"a\" x" returns null, so send
        // quotes the whole text.
        if (value is String && !tokener.more()) JSONObject.quote(value) else null
    } catch (e: JSONException) {
        null
    }
}
