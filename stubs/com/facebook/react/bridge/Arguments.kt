// Stand-in for the React Native host's argument maps and arrays (no registry serves React Native
// here): working maps and arrays backed by Java collections, as JS values cross the bridge.
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

/**
 * Declares only these accessors, whereas React Native's ReadableMap also has getInt, getMap,
 * getArray, getType and more.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getString(name: String): String?

  fun getDouble(name: String): Double

  fun getBoolean(name: String): Boolean

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putNull(key: String)

  fun putBoolean(key: String, value: Boolean)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putMap(key: String, value: ReadableMap?)

  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int

  fun getDouble(index: Int): Double

  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)

  fun pushNull()

  fun pushBoolean(value: Boolean)

  fun pushInt(value: Int)

  fun pushDouble(value: Double)

  fun pushMap(value: ReadableMap?)

  fun pushArray(value: ReadableArray?)
}

interface Dynamic {
  val isNull: Boolean
  val type: ReadableType

  fun asBoolean(): Boolean
}

class DynamicFromObject(private val value: Any?) : Dynamic {
  override val isNull get() = value == null
  override val type get() = typeOf(value)

  override fun asBoolean() = value as Boolean
}

private fun typeOf(value: Any?): ReadableType = when (value) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is ReadableMap, is Map<*, *> -> ReadableType.Map
  else -> ReadableType.Array
}

/** Nested maps and arrays become Java maps and lists, as RN's toHashMap gives them. */
private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun isNull(name: String) = values[name] == null

  override fun getString(name: String) = values[name] as String?

  override fun getDouble(name: String) = (values[name] as Number).toDouble()

  override fun getBoolean(name: String) = values[name] as Boolean

  override fun toHashMap() = HashMap(values.mapValues { plain(it.value) })

  override fun putString(key: String, value: String?) = values.set(key, value)

  override fun putNull(key: String) = values.set(key, null)

  override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

  override fun putInt(key: String, value: Int) = values.set(key, value)

  override fun putDouble(key: String, value: Double) = values.set(key, value)

  override fun putMap(key: String, value: ReadableMap?) = values.set(key, value)

  override fun putArray(key: String, value: ReadableArray?) = values.set(key, value)

  override fun toString() = values.toString()

  companion object {
    /** A map as JS would pass it: nested maps and lists become nested ReadableMaps and arrays. */
    @JvmStatic
    fun from(map: Map<String, Any?>): JavaOnlyMap = JavaOnlyMap().also { it.values.putAll(map.mapValues { e -> readable(e.value) }) }

    internal fun readable(value: Any?): Any? = when (value) {
      is Map<*, *> -> from(value.entries.associate { it.key.toString() to it.value })
      is List<*> -> JavaOnlyArray().also { array -> value.forEach { array.items.add(readable(it)) } }
      else -> value
    }
  }
}

class JavaOnlyArray : WritableArray {
  internal val items = ArrayList<Any?>()

  override fun size() = items.size

  override fun getDouble(index: Int) = (items[index] as Number).toDouble()

  override fun toArrayList() = ArrayList(items.map { plain(it) })

  override fun pushString(value: String?) { items.add(value) }

  override fun pushNull() { items.add(null) }

  override fun pushBoolean(value: Boolean) { items.add(value) }

  override fun pushInt(value: Int) { items.add(value) }

  override fun pushDouble(value: Double) { items.add(value) }

  override fun pushMap(value: ReadableMap?) { items.add(value) }

  override fun pushArray(value: ReadableArray?) { items.add(value) }

  override fun toString() = items.toString()
}

/**
 * createMap and createArray hand out JavaOnlyMap and JavaOnlyArray, which are plain Java
 * collections, where React Native's Arguments gives WritableNativeMap and WritableNativeArray,
 * backed by its native library.
 */
object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()
}
