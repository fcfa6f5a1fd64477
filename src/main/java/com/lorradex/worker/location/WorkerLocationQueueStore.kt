/*
 * Keeps pending location fixes in a SQLite table, ordered by capture time. enqueue stores each fix
 * as JSON with an event id and capture time. getBatch returns the oldest rows with each row id
 * added as local_id, and remove deletes rows by those ids. All three methods are synchronized on
 * the store instance.
 */
package com.lorradex.worker.location

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

internal class WorkerLocationQueueStore(context: Context) :
  SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
  ) {

  override fun onCreate(db: SQLiteDatabase) {
    // The UNIQUE constraint on event_id lets enqueue ignore a repeated event instead of inserting
    // a duplicate row.
    db.execSQL(
      """
      CREATE TABLE $TABLE_NAME (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        event_id TEXT NOT NULL UNIQUE,
        captured_at INTEGER NOT NULL,
        payload TEXT NOT NULL
      )
      """.trimIndent(),
    )
    // Covers the captured_at, id order that getBatch sorts by.
    db.execSQL(
      """
      CREATE INDEX ${TABLE_NAME}_order ON $TABLE_NAME(captured_at, id)
      """.trimIndent(),
    )
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // Only schema version 1 exists; no migrations.
  }

  @Synchronized
  fun enqueue(location: JSONObject) {
    // A missing or blank event_id gets a random UUID, so fixes without an id are never treated as
    // duplicates.
    val eventId = location.optString("event_id").takeIf(String::isNotBlank)
      ?: UUID.randomUUID().toString()
    // Uses captured_at, then time, then the current clock, skipping values that are zero or
    // negative.
    val capturedAt = location.optLong("captured_at").takeIf { it > 0 }
      ?: location.optLong("time").takeIf { it > 0 }
      ?: System.currentTimeMillis()

    // The fix is copied through toString, so the caller's object is left unchanged. local_id is
    // dropped here because getBatch adds it back from the row id.
    val item = JSONObject(location.toString()).apply {
      put("event_id", eventId)
      put("captured_at", capturedAt)
      remove("local_id")
    }

    val values = ContentValues().apply {
      put("event_id", eventId)
      put("captured_at", capturedAt)
      put("payload", item.toString())
    }

    writableDatabase.insertWithOnConflict(
      TABLE_NAME,
      null,
      values,
      SQLiteDatabase.CONFLICT_IGNORE,
    )
  }

  @Synchronized
  fun getBatch(limit: Int): JSONArray {
    val result = JSONArray()
    // A limit of 0 or below is raised to 1, so at least one row is requested.
    readableDatabase.query(
      TABLE_NAME,
      arrayOf("id", "payload"),
      null,
      null,
      null,
      null,
      "captured_at ASC, id ASC",
      limit.coerceAtLeast(1).toString(),
    ).use { cursor ->
      while (cursor.moveToNext()) {
        val id = cursor.getLong(0)
        // A row whose payload fails to parse is skipped, but it stays in the table.
        val payload = runCatching { JSONObject(cursor.getString(1)) }.getOrNull() ?: continue
        payload.put("local_id", id)
        result.put(payload)
      }
    }
    return result
  }

  @Synchronized
  fun remove(ids: List<Long>) {
    if (ids.isEmpty()) return

    // Builds one placeholder per id, for example three ids give "id IN (?,?,?)".
    val placeholders = ids.joinToString(",") { "?" }
    writableDatabase.delete(
      TABLE_NAME,
      "id IN ($placeholders)",
      ids.map(Long::toString).toTypedArray(),
    )
  }

  private companion object {
    const val DATABASE_NAME = "worker_location_queue.db"
    const val DATABASE_VERSION = 1
    const val TABLE_NAME = "worker_locations"
  }
}
