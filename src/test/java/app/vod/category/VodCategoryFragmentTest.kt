/*
 * Robolectric tests of the category screen through the launcher activity. They share the app's
 * real preferences file and database. Helpers seed user 7, launch the screen and tap toolbar
 * items. They answer dialogs and wait for the guide thread, then read back rows and stored guide
 * entries. Each test sets up its own data before launching, since the screen reads the user and
 * categories at start.
 */
package app.vod.category

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.model.database.DatabaseHelper
import app.service.tasks.channels.ChannelLoader
import com.blinkplayer.Activity.NewDashboardActivity
import com.blinkplayer.Activity.ParentalControlActivitity
import com.blinkplayer.digitalblack.R
import com.blinkplayer.view.activity.SettingsActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class VodCategoryFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("loginprefsmultiuser", Context.MODE_PRIVATE)
    private val db = DatabaseHelper(app).writableDatabase

    /**
     * Seeds three categories for user 7 and one for user 8, plus two user-7 streams with a blank
     * category. The first test expects the user-8 category to stay hidden and the blank streams to
     * add an Uncategorized row.
     */
    private fun seedUser7() {
        prefs.edit().putInt("userID", 7).commit()
        db.execSQL(
            "INSERT INTO iptv_m3u_all_category (categoryId, name, status, user_id_referred) VALUES" +
                " ('1', 'Movies', 1, 7), ('2', 'Kids', 1, 7), ('3', 'Series', 1, 7), ('4', 'Sports', 1, 8)"
        )
        db.execSQL("INSERT INTO iptv_live_streams_m3u_all (categoryID, user_id_referred) VALUES ('', 7), ('', 7)")
    }

    private fun launch() = Robolectric.buildActivity(ParentalControlActivitity::class.java).setup().get()

    /**
     * Reads only the rows the RecyclerView has laid out, which is all of them for these short
     * lists.
     */
    private fun rows(activity: ParentalControlActivitity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.my_recycler_view)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun emptyView(activity: ParentalControlActivitity) = activity.findViewById<TextView>(R.id.empty_view)

    /** Chooses a menu item of the fragment's toolbar, as a tap does, and returns it. */
    private fun choose(activity: ParentalControlActivitity, id: Int) =
        activity.findViewById<Toolbar>(R.id.parental_toolbar).menu.run {
            performIdentifierAction(id, 0)
            // Idling the main looper runs work the tap posted, such as a search filter or dialog,
            // before the item is returned.
            shadowOf(Looper.getMainLooper()).idle()
            findItem(id)
        }

    private fun answer(activity: ParentalControlActivitity, item: Int, button: Int) {
        choose(activity, item)
        // Takes the dialog the chosen item just opened, so every menu item passed here must open
        // one.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The tap starts the guide thread synchronously, so it is in this snapshot. Joining it
        // makes the database writes finish before the caller asserts.
        Thread.getAllStackTraces().keys.filter { it.name == "tv-guide" }.forEach { it.join() }
    }

    private fun guide() = db.rawQuery(
        "SELECT channel, start, stop, title FROM ${DatabaseHelper.TABLE_TV_GUIDE} WHERE user_id_referred=7", null
    ).use { c -> List(c.count) { c.moveToNext(); (0..3).joinToString("|") { c.getString(it) } } }

    @Test
    fun listsTheUsersCategoriesThenUncategorized() {
        seedUser7()
        val activity = launch()
        // Uncategorized comes last, after the user's categories in insertion order.
        assertEquals(listOf("Movies", "Kids", "Series", "Uncategorized"), rows(activity))
        assertEquals(View.GONE, emptyView(activity).visibility)
    }

    @Test
    fun failedCategoryReadShowsTheEmptyView() {
        // Without the category table the read fails, and the screen must show the empty view
        // instead of crashing.
        db.execSQL("DROP TABLE iptv_m3u_all_category")
        val activity = launch()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.my_recycler_view).visibility)
        assertEquals("No categories found", emptyView(activity).text.toString())
    }

    @Test
    fun searchKeepsMatchingRowsAndShowsEmptyViewForNone() {
        seedUser7()
        val activity = launch()
        val search = choose(activity, R.id.action_search).actionView as SearchView
        // Matching ignores case, so "kId" finds Kids.
        search.setQuery("kId", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Kids"), rows(activity))
        assertEquals(View.GONE, emptyView(activity).visibility)
        search.setQuery("news", false)
        shadowOf(Looper.getMainLooper()).idle()
        // "news" matches nothing, leaving no rows and the empty view shown.
        assertEquals(listOf<String>(), rows(activity))
        assertEquals(View.VISIBLE, emptyView(activity).visibility)
    }

    @Test
    fun loadTvGuideStoresTheGuideOnYesOnly() {
        // Port 0 lets the system pick a free port, read back when the guide address is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/guide.xml") { exchange ->
            val body = File("stubs/tv_guide.xml").readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        seedUser7()
        prefs.edit().putString(ChannelLoader.TV_GUIDE_URL, "http://127.0.0.1:${server.address.port}/guide.xml").commit()
        val activity = launch()
        // Answering No must start no download, so no guide rows appear.
        answer(activity, R.id.menu_load_tv_guide1, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf<String>(), guide())
        // Loading twice still yields three rows, not six, because each load deletes the user's old
        // rows first.
        repeat(2) { answer(activity, R.id.menu_load_tv_guide1, AlertDialog.BUTTON_POSITIVE) }
        server.stop(0)
        assertEquals(
            listOf(
                "news.example|20261216180000 +0000|20261216190000 +0000|Evening News",
                "news.example|20261216190000 +0000|20261216200000 +0000|Weather",
                "news.example|20261216200000 +0000|20261216213000 +0000|Late Film"
            ),
            guide()
        )
    }

    @Test
    fun loadTvGuideWithoutAddressOrServerKeepsTheStoredGuide() {
        seedUser7()
        val activity = launch()
        // With no stored address the load returns at once and nothing is stored.
        answer(activity, R.id.menu_load_tv_guide1, AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf<String>(), guide())
        db.execSQL("INSERT INTO ${DatabaseHelper.TABLE_TV_GUIDE} VALUES (1, 'c', '1', '2', 'Kept', 7)")
        // Port 1 on the loopback has no server, so the connection fails. The row inserted above
        // must survive.
        prefs.edit().putString(ChannelLoader.TV_GUIDE_URL, "http://127.0.0.1:1/guide.xml").commit()
        answer(activity, R.id.menu_load_tv_guide1, AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("c|1|2|Kept"), guide())
    }

    @Test
    fun loadChannelsDialogClosesOnEitherButton() {
        // No user or address is seeded; the test only checks that each button closes the dialog.
        val activity = launch()
        answer(activity, R.id.menu_load_channels_vod1, AlertDialog.BUTTON_POSITIVE)
        answer(activity, R.id.menu_load_channels_vod1, AlertDialog.BUTTON_NEGATIVE)
    }

    @Test
    fun logoutLeavesTheNoCategoriesScreen() {
        seedUser7()
        // Logging out clears the preferences. On the next launch no user is found, so user 7's
        // seeded categories no longer show.
        choose(launch(), R.id.action_logout1)
        val activity = launch()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.my_recycler_view).visibility)
        assertEquals(View.VISIBLE, emptyView(activity).visibility)
        assertEquals("No categories found", emptyView(activity).text.toString())
    }

    @Test
    fun homeStartsDashboardThenSettings() {
        val activity = launch()
        val item = choose(activity, R.id.nav_home)
        // Robolectric hands back started intents newest first. Reversing two of them restores
        // start order: dashboard, then settings.
        val started = List(2) { shadowOf(activity).nextStartedActivity }.reversed()
        listOf(NewDashboardActivity::class.java to "Home", SettingsActivity::class.java to "Settings")
            .forEachIndexed { i, (screen, title) ->
                assertEquals(screen.name, started[i].component!!.className)
                // Builds each started screen from its own intent to check the title it shows.
                assertEquals(title, Robolectric.buildActivity(screen, started[i]).setup().get().title.toString())
            }
        // After navigating away the toolbar's search still carries its hint.
        assertEquals("Search categories", (item.actionView as SearchView).queryHint.toString())
    }

    @Test
    fun settingsStartsSettings() {
        val activity = launch()
        val item = choose(activity, R.id.nav_settings)
        // Choosing settings starts the settings screen directly.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("Search categories", (item.actionView as SearchView).queryHint.toString())
    }
}
