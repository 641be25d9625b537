/*
 * Binds categories to single-TextView rows. It shows either the full list or the latest filtered
 * subset. filter rebuilds the subset from the untouched full list, so a wider query brings rows
 * back.
 */
package app.vod.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Category
import com.blinkplayer.Activity.ParentalControlActivitity
import com.blinkplayer.digitalblack.R

/** One row a category, showing its name; filter narrows the rows to the names that match. */
class CategoryAdapter(
    private val list: ArrayList<Category>,
    private val context: Context?,
    parentalActivity: ParentalControlActivitity?,
    private val typeface: Typeface?
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {
    /**
     * Starts as the full list itself; filter replaces it with a new list and never changes list.
     */
    private var shown: List<Category> = list

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    /**
     * The row layout's root must itself be a TextView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.row_category, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = shown[position].categoryName
        holder.name.typeface = typeface
    }

    override fun getItemCount() = shown.size

    /** Keeps the categories whose name contains text, case ignored; shows emptyView when none is left. */
    fun filter(text: String, emptyView: TextView) {
        // Example: "kId" over Movies, Kids, Series keeps only Kids. An empty query keeps every
        // row, since every name contains "". A null name counts as "" and matches only the empty
        // query.
        shown = list.filter { it.categoryName.orEmpty().contains(text, ignoreCase = true) }
        notifyDataSetChanged()
        // Only ever makes the empty view visible; a later query with matches does not hide it
        // here.
        if (shown.isEmpty()) emptyView.visibility = View.VISIBLE
    }
}
