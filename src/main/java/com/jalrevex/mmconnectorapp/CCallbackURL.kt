/*
 * Reports results to JavaScript in a WebView. Each method builds a JSON text with status OK or KO.
 * It then posts to the WebView's thread a javascript: URL that calls the page function named by
 * mUrlCallback, passing that text as a quoted string.
 */
package com.jalrevex.mmconnectorapp

import android.util.Log
import android.webkit.WebView
import org.json.JSONException
import org.json.JSONObject

class CCallbackURL(private val mWebView: WebView, private val mUrlCallback: String, private val mTag: String) {
  fun doCallbackOK(key: String, json: String) {
    if (mUrlCallback.isNotEmpty()) {
      // json is inserted raw, so it must already be valid JSON; key devices with json [] gives
      // {"status":"OK","devices":[]}.
      val sendJSON = "{\"status\":\"OK\",\"$key\":$json}"
      mWebView.post(Runnable {
        val url = "javascript:$mUrlCallback('${escapeForJs(sendJSON)}')"
        Log.v(mTag, "doCallbackOK - url=$url")
        mWebView.loadUrl(url)
      })
    }
  }

  fun doCallbackKO(errorMsg: String) {
    var sendJSON = "{\"status\":\"KO\""
    try {
      val jsonObject = JSONObject()
      jsonObject.put("message", errorMsg)
      // JSONObject escapes errorMsg, giving for example
      // {"status":"KO","error":{"message":"timeout"}}.
      sendJSON += ",\"error\":" + jsonObject.toString()
    } catch (e: JSONException) {
      e.printStackTrace()
    }

    sendJSON += "}"
    mWebView.post(Runnable {
      val url = "javascript:$mUrlCallback('${escapeForJs(sendJSON)}')"
      Log.v(mTag, "doCallbackKO - url=$url")
      mWebView.loadUrl(url)
    })
  }

  // Keeps the payload inside the single-quoted JavaScript string argument; the WebView
  // percent-decodes the URL, so '%' is escaped too
  private fun escapeForJs(value: String): String =
    value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\u0025")
}
