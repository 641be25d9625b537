/*
 * Holds the actions a user can take on their account: loading the TV guide and logging out. Both
 * read the same private preferences file, whose "userID" selects the user. loadTvGuide reads the
 * guide address and user id on the calling thread. It then downloads and parses on a worker thread
 * through readProgrammes, and swaps the user's guide rows in one transaction. logout clears that
 * file, so a later guide load finds no address and does nothing.
 */
package app.service.tasks.channels

import android.content.ContentValues
import android.content.Context
import android.util.Log
import android.util.Xml
import app.model.database.DatabaseHelper
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

/** Loads what the current user's account offers, and logs that user out. */
object ChannelLoader {
    private const val PREFS = "loginprefsmultiuser"
    /** Where, beside "userID", the address of the user's TV guide (XMLTV) is stored. */
    const val TV_GUIDE_URL = "tvGuideUrl"

    /**
     * Downloads the current user's TV guide off the main thread and stores its programmes in place
     * of that user's earlier ones. With no address, or a download or parse that fails, the stored
     * guide stays as it was.
     */
    fun loadTvGuide(context: Context?) {
        // A null context, or a missing address on the next line, returns before any thread starts.
        val prefs = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
        val url = prefs.getString(TV_GUIDE_URL, null) ?: return
        // With no user stored this is -1, and the guide rows are then stored under -1.
        val user = prefs.getInt("userID", -1)
        // Uses the application context so the worker thread holds no reference to the calling
        // screen.
        val helper = DatabaseHelper(context.applicationContext)
        thread(name = "tv-guide") {
            try {
                // The whole guide is downloaded and parsed before the database is touched. A
                // network or XML error therefore jumps to the catch with the old rows intact.
                val programmes = URL(url).openStream().use { readProgrammes(it, user) }
                val db = helper.writableDatabase
                // Delete and insert share one transaction, so a second load replaces the rows
                // instead of adding to them. If an insert throws, endTransaction rolls back
                // because setTransactionSuccessful was never reached.
                db.beginTransaction()
                try {
                    db.delete(DatabaseHelper.TABLE_TV_GUIDE, "user_id_referred=?", arrayOf(user.toString()))
                    programmes.forEach { db.insert(DatabaseHelper.TABLE_TV_GUIDE, null, it) }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } catch (e: Exception) {
                // Every failure ends here, logged only; the caller is never told.
                Log.w("ChannelLoader", "TV guide not loaded from $url", e)
            }
        }
    }

    /**
     * Walks the XMLTV stream once. Each programme start tag begins a new row with its channel,
     * start, stop and the user. A title tag then sets the title of the latest row, so a title
     * before any programme is dropped. A second title in one programme overwrites the first.
     */
    private fun readProgrammes(input: InputStream, user: Int): List<ContentValues> {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val programmes = ArrayList<ContentValues>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only start tags matter; text, end tags and other events are skipped.
            if (parser.eventType != XmlPullParser.START_TAG) continue
            if (parser.name == "programme") {
                programmes.add(ContentValues().apply {
                    put("channel", parser.getAttributeValue(null, "channel"))
                    put("start", parser.getAttributeValue(null, "start"))
                    put("stop", parser.getAttributeValue(null, "stop"))
                    put("user_id_referred", user)
                })
            } else if (parser.name == "title" && programmes.isNotEmpty()) {
                // nextText reads the element's text and leaves the parser on its end tag.
                programmes.last().put("title", parser.nextText())
            }
        }
        return programmes
    }

    /** Forgets the logged-in user. */
    fun logout(context: Context?) {
        // Clears every key, the user id and guide address included, not only the login.
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }
}
