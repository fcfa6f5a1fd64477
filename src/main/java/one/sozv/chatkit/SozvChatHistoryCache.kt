/*
 * Keeps a JSON file of recent messages for each user and chat pair in the app cache directory.
 * Reads run on the caller's thread, while saves and upserts are queued on one background thread
 * and run in the order they were submitted. Upsert does its read, merge, trim and write entirely
 * on that thread. Each write goes to a temporary file that is then renamed over the cache file.
 */
package one.sozv.chatkit

import android.content.Context
import android.util.Log

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Кэш последних сообщений переписки. Хранит до [MAX] последних сообщений
 * на (пользователь, чат) как сырой JSON в cacheDir. Вся запись фоновая.
 */
object SozvChatHistoryCache {
    private const val TAG = "SozvChatHistoryCache"
    const val MAX = 40
    private const val DIR = "sozv-chat-history"
    /**
     * A single thread keeps the read-modify-write in upsert from interleaving with other queued
     * writes.
     */
    private val io = Executors.newSingleThreadExecutor()

    private fun file(context: Context, userId: Long, chatId: String): File? {
        // A blank chatId has no file, so reads return null and writes are dropped.
        if (chatId.isBlank()) return null
        // The name is the SHA-256 of "userId:chatId" as hex, cut to 40 of its 64 characters, so
        // chat ids never appear in paths.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$userId:$chatId".toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(40)
        return File(File(context.applicationContext.cacheDir, DIR), "$digest.json")
    }

    /** Закэшированная история, новейшие сообщения последними, либо null. */
    fun read(context: Context, userId: Long, chatId: String): JSONArray? = runCatching {
        val f = file(context, userId, chatId) ?: return@runCatching null
        if (!f.isFile) return@runCatching null
        // Parse and IO errors are logged and give null, and an empty array also gives null.
        val arr = JSONArray(f.readText())
        if (arr.length() <= 0) null else arr
    }.onFailure { Log.w(TAG, "read failed", it) }.getOrNull()

    /** Заменяет кэш последними [MAX] сообщениями свежей истории (массив, новейшие последними). */
    fun writeHistory(context: Context, userId: Long, chatId: String, messages: JSONArray) {
        val arr = JSONArray()
        // Copies only the tail. For example, 100 messages keep indices 60 to 99, and 10 messages
        // keep all of them.
        for (i in (messages.length() - MAX).coerceAtLeast(0) until messages.length()) {
            messages.opt(i)?.let(arr::put)
        }
        save(context, userId, chatId, arr)
    }

    /** Вставляет или заменяет по полю id одно сообщение [message]. */
    fun upsert(context: Context, userId: Long, chatId: String, message: JSONObject) {
        val mid = message.optLong("id", 0L)
        if (mid <= 0L) return
        val appContext = context.applicationContext
        io.execute {
            // The read runs on the io thread, so it sees every write queued before this upsert.
            val current = read(appContext, userId, chatId) ?: JSONArray()
            val list = mutableListOf<JSONObject>()
            var replaced = false
            for (i in 0 until current.length()) {
                val item = current.optJSONObject(i) ?: continue
                if (item.optLong("id", 0L) == mid) {
                    list += message
                    replaced = true
                } else {
                    list += item
                }
            }
            if (!replaced) list += message
            // Ordered by id ascending. takeLast then keeps the MAX highest ids and drops entries
            // without an id first.
            list.sortBy { it.optLong("id", 0L) }
            val arr = JSONArray()
            for (item in list.takeLast(MAX)) arr.put(item)
            writeNow(appContext, userId, chatId, arr)
        }
    }

    private fun save(context: Context, userId: Long, chatId: String, messages: JSONArray) {
        val appContext = context.applicationContext
        // The array is serialized now, so the caller's later changes to it do not reach the queued
        // write.
        val copy = JSONArray(messages.toString())
        io.execute { writeNow(appContext, userId, chatId, copy) }
    }

    private fun writeNow(context: Context, userId: Long, chatId: String, messages: JSONArray) {
        runCatching {
            val f = file(context, userId, chatId) ?: return@runCatching
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(messages.toString())
            // If the rename fails, the old file is deleted and the rename is tried once more. The
            // result of that second try is not checked.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }.onFailure { Log.w(TAG, "write failed", it) }
    }
}
