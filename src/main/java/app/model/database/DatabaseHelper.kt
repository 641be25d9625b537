/*
 * Creates the app's SQLite tables: categories, live streams and the TV guide. Every table has a
 * user_id_referred column, so rows of several users can sit side by side and each reader filters
 * by it.
 */
package app.model.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's database: VOD categories, live streams and the TV guide, each row kept per user. */
class DatabaseHelper(val context: Context?) : SQLiteOpenHelper(context, "iptv.db", null, 1) {
    /**
     * Runs only when the database file is first created at version 1. A column added here later
     * will not reach a database that already exists.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE iptv_m3u_all_category (id INTEGER PRIMARY KEY, categoryId TEXT, name TEXT," +
                " status INTEGER, user_id_referred INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE iptv_live_streams_m3u_all (id INTEGER PRIMARY KEY, categoryID TEXT," +
                " user_id_referred INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE $TABLE_TV_GUIDE (id INTEGER PRIMARY KEY, channel TEXT, start TEXT, stop TEXT," +
                " title TEXT, user_id_referred INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        /**
         * The one table name shared as a constant: the guide loader writes to it and the tests
         * read from it.
         */
        const val TABLE_TV_GUIDE = "iptv_tv_guide"
    }
}
