/*
 * Keeps the local history of each conversation in the SQLite file sconnect_messages.db. A row's
 * body, direction, time and system flag are sealed as one JSON record with the PIN-bound root key,
 * bound to its conversation and server id, so rows cannot be read or swapped at rest; only the ids
 * and the revoked and delivered flags stay plain for the updates. Each call opens and closes the
 * file under one process-wide lock, so wipe() can delete it at any time, also with the keys locked
 * or destroyed.
 */
package app.solsano.messenger.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.solsano.messenger.security.EmergencyWipeBarrier
import app.solsano.messenger.security.PinBoundLocalKeys
import app.solsano.messenger.security.PinBoundPrimitives
import org.json.JSONObject

class EncryptedMessageStore(context: Context) {
    private val app = context.applicationContext

    private fun <T> db(block: (SQLiteDatabase) -> T): T = synchronized(LOCK) {
        app.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS messages (server_id INTEGER PRIMARY KEY, conversation_id TEXT NOT NULL, sealed BLOB NOT NULL, revoked INTEGER NOT NULL, delivered INTEGER NOT NULL)")
            block(db)
        }
    }

    private fun label(conversationId: String, serverMessageId: Long) = "SOLSANO-MESSAGE-V1:$conversationId:$serverMessageId"

    /** Inserts each message, or replaces the one stored under its serverMessageId. */
    fun upsert(messages: List<LocalMessage>) = EmergencyWipeBarrier.withLiveLocalWrite(app) {
        val rows = PinBoundLocalKeys.withUnlockedKey { key ->
            messages.map { m ->
                val record = JSONObject().put("body", m.body).put("mine", m.mine).put("created_at", m.createdAt ?: JSONObject.NULL)
                    .put("system", m.system).toString().toByteArray(Charsets.UTF_8)
                ContentValues().apply {
                    put("server_id", m.serverMessageId)
                    put("conversation_id", m.conversationId)
                    put("sealed", PinBoundPrimitives.encrypt(key, record, label(m.conversationId, m.serverMessageId)))
                    put("revoked", if (m.revoked) 1 else 0)
                    put("delivered", if (m.delivered) 1 else 0)
                }
            }
        }
        db { db ->
            db.beginTransaction()
            try {
                rows.forEach { db.insertWithOnConflict("messages", null, it, SQLiteDatabase.CONFLICT_REPLACE) }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
    }

    /** The conversation's messages in server id order. */
    fun messages(conversationId: String): List<LocalMessage> = query(conversationId, "ASC", null)

    fun last(conversationId: String): LocalMessage? = query(conversationId, "DESC", "1").firstOrNull()

    private fun query(conversationId: String, order: String, limit: String?): List<LocalMessage> {
        val rows = db { db ->
            db.query("messages", arrayOf("server_id", "sealed", "revoked", "delivered"), "conversation_id = ?",
                arrayOf(conversationId), null, null, "server_id $order", limit).use { c ->
                buildList { while (c.moveToNext()) add(Row(c.getLong(0), c.getBlob(1), c.getInt(2) != 0, c.getInt(3) != 0)) }
            }
        }
        return PinBoundLocalKeys.withUnlockedKey { key ->
            rows.map { row ->
                val record = JSONObject(PinBoundPrimitives.decrypt(key, row.sealed, label(conversationId, row.id)).toString(Charsets.UTF_8))
                LocalMessage(row.id, conversationId, record.getString("body"), record.getBoolean("mine"),
                    if (record.isNull("created_at")) null else record.getString("created_at"), row.revoked, row.delivered,
                    record.getBoolean("system"))
            }
        }
    }

    fun markRevoked(serverMessageId: Long) = mark("revoked", serverMessageId)

    fun markDelivered(serverMessageId: Long) = mark("delivered", serverMessageId)

    private fun mark(column: String, serverMessageId: Long) {
        EmergencyWipeBarrier.withLiveLocalWrite(app) {
            db { it.update("messages", ContentValues().apply { put(column, 1) }, "server_id = ?", arrayOf(serverMessageId.toString())) }
        }
    }

    /** Deletes the database with its journal files; a missing database is fine. */
    fun wipe() {
        synchronized(LOCK) {
            app.deleteDatabase(NAME)
            check(!app.getDatabasePath(NAME).exists()) { "Local message database deletion failed" }
        }
    }

    private class Row(val id: Long, val sealed: ByteArray, val revoked: Boolean, val delivered: Boolean)

    private companion object {
        const val NAME = "sconnect_messages.db"
        val LOCK = Any()
    }
}
