/*
 * Keeps a full list and a search-filtered copy, and shows the filtered one whenever the registered
 * SearchView holds text. registerSearchView builds a filter closure that keeps the items whose
 * predicate string contains the query, stores them in filteredItems and refreshes the view. It
 * hands that closure to the SearchView's text-change hook. Item count, view type and binding all
 * read the same chosen list, so positions agree across them. Subclasses supply a layout id per
 * item, which also serves as the view type inflated for it.
 */
package com.obvizo.torahboxmusic.application.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.torahboxmusic.application.extensions.onTextChange
import java.util.ArrayList
import java.util.Locale

/**
 * listItems is public and writable, but only setItems reapplies the search and notifies the view
 * after a change.
 */
abstract class GenericAdapter<T>(
    var listItems: List<T> = emptyList()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var registeredSearchView: SearchView? = null

    var filteredItems: List<T> = emptyList()
    private var filter: ((String) -> Unit)? = null

    fun setItems(listItems: List<T>) {
        this.listItems = listItems
        // A search in progress is run again on the new items, and refreshes the list itself.
        if (isFiltering()) filter?.invoke(registeredSearchView!!.query.toString()) else notifyDataSetChanged()
    }

    abstract fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder

    /**
     * The returned layout resource id becomes the view type, so items sharing a layout share
     * recycled holders.
     */
    protected abstract fun getLayoutId(position: Int, obj: T): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the layout id from getLayoutId, so it is inflated directly.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return getViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder from getViewHolder must implement Binder, or this cast throws.
        val binder = holder as Binder<T>
        // The current query is passed along, or "" when no SearchView is registered.
        binder.bind((if (isFiltering()) filteredItems else listItems)[position], registeredSearchView?.query?.toString() ?: "")
    }

    override fun getItemCount(): Int {
        return (if (isFiltering()) filteredItems else listItems).size
    }

    override fun getItemViewType(position: Int): Int {
        return getLayoutId(position, (if (isFiltering()) filteredItems else listItems)[position])
    }

    fun registerSearchView(searchView: SearchView?, predicate: (T) -> String) {
        registeredSearchView = searchView
        filter = { searchedText: String ->

            val filtered = ArrayList<T>()
            listItems.forEach {
                // Case-insensitive substring match: the query "ab" keeps an item whose string is
                // "CAB", and an empty query keeps every item.
                if (predicate(it).lowercase(Locale.getDefault()).contains(searchedText.lowercase(Locale.getDefault()))) {
                    filtered.add(it)
                }
            }

            filteredItems = filtered
            notifyDataSetChanged()
        }
        searchView?.onTextChange(filter!!)
    }

    private fun searchBarIsEmpty(): Boolean {
        // A missing SearchView and an empty query both mean no filtering, so the full list is
        // shown.
        return registeredSearchView?.query == null || registeredSearchView?.query?.isEmpty() == true
    }

    public fun isFiltering(): Boolean {
        return !searchBarIsEmpty()
    }


    interface Binder<T> {
        fun bind(data: T, searchedText: String)
    }
}
