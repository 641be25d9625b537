/*
 * Loads the current user's categories from a local SQLite database and lists them in a
 * RecyclerView through CategoryAdapter, or shows an empty-state message when none exist. An extra
 * uncategorized entry is added when that user has streams with an empty categoryID. All database
 * reads happen inside onCreateView, before the view is returned. onCreateOptionsMenu then inflates
 * a search menu into the fragment's own toolbar, and onOptionsItemSelected wires the search box to
 * the adapter's filter, shows yes/no dialogs, starts other activities or logs out. The host must
 * implement OnFragmentInteractionListener and must be a ParentalControlActivitity, because
 * onAttach checks the first and onCreateView casts to the second.
 */
package app.vod.category

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blinkplayer.Activity.NewDashboardActivity
import com.blinkplayer.Activity.ParentalControlActivitity
import com.blinkplayer.digitalblack.R
import com.blinkplayer.view.activity.SettingsActivity
import app.vod.adapter.CategoryAdapter
import app.service.tasks.channels.ChannelLoader
import app.model.Category
import app.model.database.DatabaseHelper

class VodCategoryFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Set from the host context in onCreateView and handed to the adapter, so it is non-null only
     * after the view has been created.
     */
    var parentalActivity: ParentalControlActivitity? = null

    /**
     * Stays null unless onCreateView finds at least one category, and the search listeners skip
     * filtering while it is null.
     */
    private var adapter: CategoryAdapter? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var typeface: Typeface? = null
    private var searchView: SearchView? = null
    /**
     * Holds -1 until the count query runs, 0 after a failed count, and otherwise the number of
     * streams with an empty categoryID. Only a positive value adds the uncategorized entry.
     */
    private var uncategorizedCount = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val mParam1 = it.getString(ARG_PARAM1)
            val mParam2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * The menu is switched off while the view is built and switched on at the end, because
     * onCreateOptionsMenu finds its toolbar through requireView(), which only succeeds once this
     * method has returned the view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // set the fragment views
        // Inflate the layout for this fragment
        setHasOptionsMenu(false)
        val view = inflater.inflate(R.layout.fragment_parental_control_vodcat, container, false)
        val hostContext = requireContext()
        // The font is loaded from assets each time the view is created and passed to the adapter
        // for its rows.
        typeface = Typeface.createFromAsset(activity?.assets, "fonts/open_sans.ttf")
        // The cast throws ClassCastException if the hosting context is any other activity.
        parentalActivity = hostContext as ParentalControlActivitity
        val recyclerView = view.findViewById<RecyclerView>(R.id.my_recycler_view)

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView!!.setHasFixedSize(true)

        // use a linear layout manager
        layoutManager = LinearLayoutManager(context)
        recyclerView!!.layoutManager = layoutManager
        var categoriesArr: ArrayList<Category>? = null
        val query: String
        val databaseHandler = DatabaseHelper(hostContext)
        var cursor: Cursor? = null
        var countCursor: Cursor? = null

        /** Getting the current user id  */
        val sharedPreferences =
            databaseHandler.context?.getSharedPreferences("loginprefsmultiuser", Context.MODE_PRIVATE)
        // With no saved id the value is -1, so the queries below match only rows that refer to
        // user -1.
        val idUser = sharedPreferences!!.getInt("userID", -1)
        query = "SELECT * FROM iptv_m3u_all_category WHERE user_id_referred='$idUser'"
        try {
            categoriesArr = ArrayList()
            val db = databaseHandler.readableDatabase
            cursor = db.rawQuery(query, null)
            // An empty result makes moveToFirst return false, which leaves an empty list rather
            // than null.
            if (cursor.moveToFirst()) {
                do {
                    val category = Category()
                    // Columns are read by position: column 1 becomes the category id and column 2
                    // the name, while columns 0 and 3 are parsed as integers, so they must hold
                    // numeric text.
                    val s = cursor.getString(0)
                    val id = Integer.parseInt(s)
                    category.categoryId = cursor.getString(1)
                    category.categoryName = cursor.getString(2)
                    val sT = cursor.getString(3)
                    val status = Integer.parseInt(sT)
                    categoriesArr.add(category)
                } while (cursor.moveToNext())
            }
            cursor.close()
        } catch (e: SQLiteException) {
            // Null marks the failed read, and it is replaced by an empty list just below.
            categoriesArr = null
        }
        // A failed category read nulls the list; an empty one takes its place and leads to the
        // empty view.
        if (categoriesArr == null) categoriesArr = ArrayList()
        val countQuery: String
        // Counts only this user's live streams whose categoryID is empty, which are the streams
        // shown under the uncategorized entry.
        countQuery = "SELECT  COUNT(*) FROM iptv_live_streams_m3u_all WHERE categoryID=''" +
            " AND user_id_referred='" + idUser + "'"
        try {
            countCursor = databaseHandler.readableDatabase.rawQuery(countQuery, null)
            // COUNT(*) always returns exactly one row, so moveToFirst succeeds and column 0 holds
            // the count.
            countCursor.moveToFirst()
            uncategorizedCount = countCursor.getInt(0)
            countCursor.close()
        } catch (e: SQLiteException) {
            // Treating a failed count as zero means no uncategorized entry is added.
            uncategorizedCount = 0
        }
        val uncategorized = Category()
        // Example: with three categories read and a count of 5, the list grows to four, and its
        // last entry has an empty id and the uncategories label. A count of 0 leaves the list
        // unchanged.
        if (uncategorizedCount != 0) {
            if (uncategorizedCount > 0) {
                uncategorized.categoryId = ""
                uncategorized.categoryName = resources.getString(R.string.uncategories)
                // Inserting at index size appends, so the uncategorized entry always comes after
                // the database categories.
                categoriesArr.add(categoriesArr.size, uncategorized)
            }
        }
        val pbLoader = view.findViewById<ProgressBar>(R.id.pb_loader)
        // Loading has already finished by this point, so the progress bar is hidden straight away.
        if (pbLoader != null) pbLoader.visibility = View.INVISIBLE
        val emptyView = view.findViewById<TextView>(R.id.empty_view)
        // Example: no categories and no uncategorized streams give a size of 0, so the empty view
        // shows no_cat_found and the adapter stays null.
        if (categoriesArr.size > 0 && recyclerView != null && emptyView != null) {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            adapter = CategoryAdapter(categoriesArr, context, parentalActivity, typeface)
            recyclerView.adapter = adapter
        } else if (recyclerView != null && emptyView != null) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            emptyView.text = resources.getString(R.string.no_cat_found)
        }
        setHasOptionsMenu(true)
        return view
    }

    /**
     * Runs before onCreateView, so a host without the interface fails here with a RuntimeException
     * before the activity cast is reached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The host's items are cleared and the search menu is inflated into this fragment's own
        // toolbar instead, in place of the items an earlier call put there.
        menu.clear()
        // requireView() throws IllegalStateException if this runs while the fragment has no view.
        val toolbar = requireView().findViewById<Toolbar>(R.id.parental_toolbar)
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.menu_search)
        // The toolbar's items are not part of the activity's menu, so their clicks are routed to
        // onOptionsItemSelected by hand.
        toolbar.setOnMenuItemClickListener { onOptionsItemSelected(it) }
        // Each ActionMenuView child of the toolbar has its layout params changed in place to
        // centre it vertically.
        for (i in 0 until toolbar.childCount) {
            if (toolbar!!.getChildAt(i) is ActionMenuView) {
                val lp = toolbar!!.getChildAt(i).layoutParams as Toolbar.LayoutParams
                lp.gravity = Gravity.CENTER_VERTICAL
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Returns true for the dialog and search items and false for logout and for any unknown id.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_load_channels_vod1 -> {
                // Builds a dialog with an icon and yes/no buttons only, with no title or message
                // set here. Both buttons use companion listeners that dismiss the dialog.
                val dialog = AlertDialog.Builder(
                    context
                )
                dialog.setIcon(R.drawable.questionmark)
                dialog.setPositiveButton(
                    requireContext().resources.getString(R.string.yes),
                    loadChannels
                )
                dialog.setNegativeButton(
                    requireContext().resources.getString(R.string.no),
                    cancelChannels
                )
                dialog.show()
                return true
            }
            R.id.menu_load_tv_guide1 -> {
                val tvGuideDialog = AlertDialog.Builder(
                    context
                )
                tvGuideDialog.setIcon(R.drawable.questionmark)
                tvGuideDialog.setPositiveButton(
                    requireContext().resources.getString(R.string.yes),
                    DialogInterface.OnClickListener { _, _ -> ChannelLoader.loadTvGuide(context) })
                tvGuideDialog.setNegativeButton(
                    requireContext().resources.getString(R.string.no),
                    cancelTvGuide
                )
                tvGuideDialog.show()
                return true
            }
            // Starts the dashboard and then the settings activity, and afterwards configures the
            // item's action view as a search box. The cast fails if that item has no SearchView
            // action view.
            R.id.nav_home -> { // Handle the home action
                val intentToMain =
                    Intent(context, NewDashboardActivity::class.java)
                startActivity(intentToMain)
                val intent =
                    Intent(context, SettingsActivity::class.java)
                startActivity(intent)
                searchView = item.actionView as SearchView
                searchView!!.queryHint = resources.getString(R.string.search_categories)
                searchView!!.setIconifiedByDefault(false)
                // On each change of the text, the progress bar and empty view are hidden, and the
                // text is handed to the adapter's filter together with the empty view.
                searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(s: String?): Boolean {
                        val pbLoader = view?.findViewById<ProgressBar>(R.id.pb_loader)
                        if (pbLoader != null) pbLoader.visibility = View.INVISIBLE
                        val emptyView = view?.findViewById<TextView>(R.id.empty_view)
                        if (emptyView != null && adapter != null) {
                            emptyView.visibility = View.GONE
                            adapter?.filter(
                                s!!,
                                emptyView
                            )
                        }
                        return true
                    }

                    // Returning false leaves submit handling to SearchView's default action.
                    override fun onQueryTextSubmit(s: String?): Boolean {
                        return false
                    }
                })
                return true
            }
            // Configures the same search listener without starting any activity.
            R.id.action_search -> {
                searchView = item.actionView as SearchView
                searchView!!.queryHint = resources.getString(R.string.search_categories)
                searchView!!.setIconifiedByDefault(false)
                searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(s: String?): Boolean {
                        val pbLoader = view?.findViewById<ProgressBar>(R.id.pb_loader)
                        if (pbLoader != null) pbLoader.visibility = View.INVISIBLE
                        val emptyView = view?.findViewById<TextView>(R.id.empty_view)
                        if (emptyView != null && adapter != null) {
                            emptyView.visibility = View.GONE
                            adapter?.filter(
                                s!!,
                                emptyView
                            )
                        }
                        return true
                    }

                    override fun onQueryTextSubmit(s: String?): Boolean {
                        return false
                    }
                })
                return true
            }
            // Starts SettingsActivity and then configures the same search listener on this item's
            // action view.
            R.id.nav_settings -> {
                val intent =
                    Intent(context, SettingsActivity::class.java)
                startActivity(intent)
                searchView = item.actionView as SearchView
                searchView!!.queryHint = resources.getString(R.string.search_categories)
                searchView!!.setIconifiedByDefault(false)
                searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(s: String?): Boolean {
                        val pbLoader = view?.findViewById<ProgressBar>(R.id.pb_loader)
                        if (pbLoader != null) pbLoader.visibility = View.INVISIBLE
                        val emptyView = view?.findViewById<TextView>(R.id.empty_view)
                        if (emptyView != null && adapter != null) {
                            emptyView.visibility = View.GONE
                            adapter?.filter(
                                s!!,
                                emptyView
                            )
                        }
                        return true
                    }

                    override fun onQueryTextSubmit(s: String?): Boolean {
                        return false
                    }
                })
                return true
            }
            R.id.action_logout1 -> {
                // Logs out only while the fragment has a context, then falls through to return
                // false.
                if (context != null) ChannelLoader.logout(context)
            }
            else -> return false
        }
        return false
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    interface OnFragmentInteractionListener

    /**
     * Holds the argument keys and the dialog listeners. Each listener is created once and shared
     * by every instance of the fragment.
     */
    companion object {
        // the fragment initialization parameters
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * The "yes" listener for loading channels only dismisses the dialog, just like the two
         * cancel listeners below it.
         */
        private val loadChannels = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        private val cancelChannels = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        private val cancelTvGuide = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
    }
}
