/*
 * Keeps a SQLite history of print jobs, with one row per job id. A caller registers each try with
 * beginAttempt and then records the outcome with markPrinted or markFailed. countReprint
 * increments the reprint counter, and prune removes rows older than the retention window. stats
 * counts rows per status. Every public method is synchronized on the store instance. Because of
 * this, beginAttempt's read-then-write through get cannot interleave with other calls on the same
 * store.
 */
package mx.garrolix.kiosk.hardware.printer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Historial local de trabajos de impresión en SQLite.
 */
class PrintJobStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "print_jobs.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE jobs (
                job_id TEXT PRIMARY KEY,
                origin TEXT NOT NULL,
                status TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                printed_at INTEGER,
                attempts INTEGER NOT NULL DEFAULT 0,
                reprints INTEGER NOT NULL DEFAULT 0,
                error TEXT,
                payload TEXT NOT NULL
            )
            """.trim(),
        )
        // Gives prune's created_at range delete an index to scan.
        db.execSQL("CREATE INDEX jobs_created ON jobs(created_at)")
    }

    /**
     * Version is 1, and the schema is only ever created by onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Returns null when no row matches. The status text is parsed with valueOf, so a value that is
     * not a JobStatus name throws instead of returning a job.
     */
    @Synchronized
    fun get(jobId: String): PrintJob? =
        readableDatabase.query("jobs", null, "job_id = ?", arrayOf(jobId), null, null, null)
            .use { c ->
                if (!c.moveToFirst()) return@use null
                PrintJob(
                    jobId = c.getString(c.getColumnIndexOrThrow("job_id")),
                    origin = c.getString(c.getColumnIndexOrThrow("origin")),
                    status = JobStatus.valueOf(c.getString(c.getColumnIndexOrThrow("status"))),
                    createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
                    printedAt = c.getColumnIndexOrThrow("printed_at").let {
                        // The explicit NULL check makes a job that was never printed read back as
                        // null instead of a number.
                        if (c.isNull(it)) null else c.getLong(it)
                    },
                    attempts = c.getInt(c.getColumnIndexOrThrow("attempts")),
                    reprints = c.getInt(c.getColumnIndexOrThrow("reprints")),
                    error = c.getString(c.getColumnIndexOrThrow("error")),
                    payload = c.getString(c.getColumnIndexOrThrow("payload")),
                )
            }

    /** Registra (o actualiza) un intento. Si ya existe NO resetea reprints/printed: es otro intento. */
    @Synchronized
    fun beginAttempt(jobId: String, origin: String, payload: String) {
        val db = writableDatabase
        // get takes the same monitor, which is reentrant, so this nested call does not block.
        val existing = get(jobId)
        // A new id is inserted as PENDING with attempts set to 1. reprints and printed_at keep
        // their column defaults of 0 and NULL.
        if (existing == null) {
            db.insertOrThrow("jobs", null, ContentValues().apply {
                put("job_id", jobId)
                put("origin", origin)
                put("status", JobStatus.PENDING.name)
                put("created_at", System.currentTimeMillis())
                put("attempts", 1)
                put("payload", payload)
            })
        } else {
            // A retry raises attempts by one (for example, 2 becomes 3), replaces the payload and
            // clears the error. created_at, printed_at and reprints are left as they were.
            db.update(
                "jobs",
                ContentValues().apply {
                    put("status", JobStatus.PENDING.name)
                    put("attempts", existing.attempts + 1)
                    put("payload", payload)  // el último que se intentó
                    putNull("error")
                },
                "job_id = ?",
                arrayOf(jobId),
            )
        }
    }

    @Synchronized
    fun markPrinted(jobId: String) {
        // Leaves attempts unchanged. An unknown id updates zero rows and raises no error.
        writableDatabase.update(
            "jobs",
            ContentValues().apply {
                put("status", JobStatus.PRINTED.name)
                put("printed_at", System.currentTimeMillis())
                putNull("error")
            },
            "job_id = ?",
            arrayOf(jobId),
        )
    }

    @Synchronized
    fun markFailed(jobId: String, error: String) {
        // Only status and error change, so a printed_at from an earlier success is kept.
        writableDatabase.update(
            "jobs",
            ContentValues().apply {
                put("status", JobStatus.FAILED.name)
                put("error", error)
            },
            "job_id = ?",
            arrayOf(jobId),
        )
    }

    @Synchronized
    fun countReprint(jobId: String) {
        // The increment happens inside SQL, so no read is needed first. An unknown id changes
        // nothing.
        writableDatabase.execSQL(
            "UPDATE jobs SET reprints = reprints + 1 WHERE job_id = ?", arrayOf(jobId),
        )
    }

    /** Borra trabajos más viejos que [RETENTION_DAYS]. */
    @Synchronized
    fun prune() {
        // 7 days times 24L times 60 times 60 times 1000 gives 604,800,000 ms. The 24L forces Long
        // arithmetic. Age is measured from created_at, so a job first created eight days ago is
        // deleted even if it was retried today.
        val cutoff = System.currentTimeMillis() - RETENTION_DAYS * 24L * 60 * 60 * 1000
        writableDatabase.delete("jobs", "created_at < ?", arrayOf(cutoff.toString()))
    }

    /** Totales por estado: PENDING / PRINTED / FAILED. */
    @Synchronized
    fun stats(): Map<String, Int> =
        readableDatabase.rawQuery("SELECT status, COUNT(*) FROM jobs GROUP BY status", null)
            .use { c ->
                buildMap { while (c.moveToNext()) put(c.getString(0), c.getInt(1)) }
            }

    companion object {
        const val RETENTION_DAYS = 7
    }
}
