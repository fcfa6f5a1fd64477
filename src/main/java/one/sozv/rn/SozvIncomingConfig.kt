package one.sozv.rn

import android.content.Context
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import one.sozv.chatkit.SozvChatAgent
import org.json.JSONObject

/**
 * The host's incoming-call setup (keys in the README). It is kept in the app's preferences,
 * because a push, the notification trampoline and the decline receiver may each start a fresh
 * process.
 */
class SozvIncomingConfig private constructor(private val apiBaseUrl: String, json: JSONObject) {
  private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).trim().ifEmpty { null }

  val isDarkTheme: Boolean = json.optBoolean("isDarkTheme", false)
  val accentColor: Int? =
      when (val color = json.opt("accentColor")) {
        is Number -> color.toInt()
        else -> SozvChatAgent.parseColor(json.text("accentColor"))
      }
  val locale: String? = json.text("locale")
  val channelName: String? = json.text("channelName")
  /** A drawable or mipmap resource name. */
  val notificationIcon: String? = json.text("notificationIcon")

  /** Blocking JSON POST of [body] to [path], resolved against apiBaseUrl; the answer object on a 2xx. */
  fun post(path: String, body: JSONObject): JSONObject {
    val conn = URL(URL(apiBaseUrl), path).openConnection() as HttpURLConnection
    try {
      conn.requestMethod = "POST"
      conn.connectTimeout = 15_000
      conn.readTimeout = 20_000
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")
      conn.setRequestProperty("Accept", "application/json")
      OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
      val status = conn.responseCode
      if (status !in 200..299) throw HttpError(status)
      val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
      return if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally {
      conn.disconnect()
    }
  }

  class HttpError(val status: Int) : IOException("HTTP $status")

  companion object {
    private const val PREFS = "sozv_incoming_calls"
    private const val KEY = "config"

    /** Null without an http(s) apiBaseUrl. */
    fun fromJson(json: JSONObject): SozvIncomingConfig? {
      val base = json.optString("apiBaseUrl").trim()
      if (!base.startsWith("http://") && !base.startsWith("https://")) return null
      return SozvIncomingConfig(base, json)
    }

    /** Null clears the saved config. */
    fun save(context: Context, json: JSONObject?) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
          .apply { if (json == null) remove(KEY) else putString(KEY, json.toString()) }
          .apply()
    }

    fun load(context: Context): SozvIncomingConfig? {
      val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
      return runCatching { fromJson(JSONObject(saved)) }.getOrNull()
    }
  }
}
