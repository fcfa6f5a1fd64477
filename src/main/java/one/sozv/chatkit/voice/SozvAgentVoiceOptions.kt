/*
 * Collects voice-screen settings through a Builder that normalises each value as it is set. Hints
 * and locale are trimmed and blanks are dropped, the idle timeouts get minimum values, and build
 * raises idleEndSec to at least idleCollapseSec. fromJson feeds a JSONObject into the same Builder
 * field by field, so JSON input goes through the same clamps. DEFAULT is an untouched Builder
 * built once.
 */
package one.sozv.chatkit.voice

import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * 来电界面的选项。用 [builder] 构造：
 *   SozvAgentVoiceOptions.builder()
 *       .hints(listOf("..."))
 *       .isDarkTheme(isDark)
 *       .build()      // 返回 SozvAgentVoiceOptions 本体
 *
 * 也可用 [fromJson] 从 JSON 读入；全默认值见 [DEFAULT]。
 */
class SozvAgentVoiceOptions private constructor(
  /** 叙事提示（已去首尾空白、去掉空串）。 */
  val hints: List<String>?,
  /** 提示音开关，默认开。 */
  val earcon: Boolean,
  /** 片头开关，默认开。 */
  val preroll: Boolean,
  /** 以收起态进图。 */
  val startCollapsed: Boolean,
  /** 多少秒无活动 → 自动收起。 */
  val idleCollapseSec: Int,
  /** 多少秒无活动 → 自动结束通话。 */
  val idleEndSec: Int,
  /** 语言标签；可为 `null`。 */
  val locale: String?,
  /** 明暗；`null` = 未指定。 */
  val isDarkTheme: Boolean?,
) {

  class Builder {
    private var hints: List<String>? = null
    private var earcon = true
    private var preroll = true
    private var startCollapsed = false
    private var idleCollapseSec = DEFAULT_IDLE_COLLAPSE_SEC
    /**
     * The setter applies a minimum of 10, and build still raises the value to idleCollapseSec; for
     * example, collapse 200 with end 180 builds an end of 200.
     */
    private var idleEndSec = DEFAULT_IDLE_END_SEC
    private var locale: String? = null
    private var isDarkTheme: Boolean? = null

    fun hints(value: List<String>?): Builder = apply {
      // For example, [" a ", "", "  "] becomes ["a"]; an all-blank list becomes an empty list, not
      // null.
      hints = value?.map { it.trim() }?.filter { it.isNotEmpty() }
    }

    fun earcon(value: Boolean): Builder = apply { earcon = value }

    fun preroll(value: Boolean): Builder = apply { preroll = value }

    fun startCollapsed(value: Boolean): Builder = apply { startCollapsed = value }

    /** 至少 5 秒。 */
    fun idleCollapseSec(value: Int): Builder = apply { idleCollapseSec = value.coerceAtLeast(5) }

    /** 至少 10 秒。 */
    fun idleEndSec(value: Int): Builder = apply { idleEndSec = value.coerceAtLeast(10) }

    /**
     * A blank string resets locale to null instead of keeping an earlier value.
     */
    fun locale(value: String?): Builder = apply { locale = value?.trim()?.takeIf { it.isNotEmpty() } }

    fun isDarkTheme(value: Boolean?): Builder = apply { isDarkTheme = value }

    /**
     * 产出不可变的 [SozvAgentVoiceOptions]。
     */
    fun build(): SozvAgentVoiceOptions = SozvAgentVoiceOptions(
      hints = hints,
      earcon = earcon,
      preroll = preroll,
      startCollapsed = startCollapsed,
      idleCollapseSec = idleCollapseSec,
      // 结束阈值不能早于收起阈值。
      idleEndSec = max(idleEndSec, idleCollapseSec),
      locale = locale,
      isDarkTheme = isDarkTheme,
    )
  }

  companion object {
    const val DEFAULT_IDLE_COLLAPSE_SEC = 60
    const val DEFAULT_IDLE_END_SEC = 180

    /** 全部取默认值的选项。 */
    @JvmField
    val DEFAULT: SozvAgentVoiceOptions = Builder().build()

    @JvmStatic
    fun builder(): Builder = Builder()

    /**
     * 字段 {earcon, preroll, hints, startCollapsed, idleCollapseSec, idleEndSec,
     * locale, isDarkTheme}；类型不符的字段忽略。`locale` 为 JSON null 时不收。
     * `json` 为 null → [DEFAULT]。
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun fromJson(json: JSONObject?): SozvAgentVoiceOptions {
      // A null object returns the shared DEFAULT instance rather than building a new one.
      if (json == null) return DEFAULT
      var b = builder()
      // Non-string entries are skipped and the rest are trimmed by hints(). The result need not be
      // reassigned, because Builder setters change and return the same instance.
      json.optJSONArray("hints")?.let { arr ->
        b.hints(buildList<String> { for (i in 0 until arr.length()) (arr.opt(i) as? String)?.let { add(it) } })
      }
      // opt is checked first so that strings such as "true" are ignored instead of being coerced
      // by getBoolean.
      if (json.opt("earcon") is Boolean) b = b.earcon(json.getBoolean("earcon"))
      if (json.opt("preroll") is Boolean) b = b.preroll(json.getBoolean("preroll"))
      if (json.opt("startCollapsed") is Boolean) b = b.startCollapsed(json.getBoolean("startCollapsed"))
      (json.opt("idleCollapseSec") as? Number)?.let { b = b.idleCollapseSec(it.toInt()) }
      (json.opt("idleEndSec") as? Number)?.let { b = b.idleEndSec(it.toInt()) }
      // Any non-null value is read with optString, so the number 5 becomes "5"; a missing key or
      // JSON null leaves locale unset.
      if (json.has("locale") && !json.isNull("locale")) b = b.locale(json.optString("locale"))
      if (json.opt("isDarkTheme") is Boolean) b = b.isDarkTheme(json.getBoolean("isDarkTheme"))
      return b.build()
    }
  }
}
