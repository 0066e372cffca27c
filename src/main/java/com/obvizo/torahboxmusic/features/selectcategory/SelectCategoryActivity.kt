/*
 * Lists the categories of one CategoryType, filters them with a search box, and loads the tapped
 * one's playlist as the selection before the screen closes. open writes the type into the
 * launching intent as JSON, and onCreate reads it back. onCreate must read the type before it
 * builds the adapter and attaches the observers, because both use it. Rows appear only through the
 * categories observer, which refills the adapter from the view model. A loading dialog follows
 * isLoading while the picked playlist is fetched.
 */
package com.obvizo.torahboxmusic.features.selectcategory

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.putObject
import com.obvizo.torahboxmusic.application.extensions.setActionBar
import com.obvizo.torahboxmusic.application.utils.GenericAdapter
import com.obvizo.torahboxmusic.application.utils.ProgressBarDialog
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.application.utils.addOnItemClickListener
import com.obvizo.torahboxmusic.features.mainactivity.BaseActivity
import com.obvizo.torahboxmusic.features.registration.RegistrationActivity
import com.obvizo.torahboxmusic.models.CategoryType
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.google.gson.Gson

class SelectCategoryActivity : BaseActivity() {
    private val viewModel by Resolving(SelectCategoryViewModel::class.java)
    private val progressBarDialog by lazy { ProgressBarDialog(this) }
    /**
     * Stays NONE until onCreate reads the extra. With NONE, getCategories returns an empty list.
     */
    private var type = CategoryType.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_category)
        setActionBar(findViewById<Toolbar>(R.id.mainToolbar), true, false)
        // Without the extra, Gson gives null and the screen lists nothing.
        type = Gson().fromJson(intent.getStringExtra(ITYPE), CategoryType::class.java) ?: CategoryType.NONE
        title = type.title
        setRecyclerView()
        setObservers()
    }

    private fun setRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Every row uses the same layout. The heart callback is attached when a holder is created,
        // so a recycled holder keeps it for whatever item it binds next.
        val adapter = object : GenericAdapter<HasCategory>() {
            override fun getLayoutId(position: Int, obj: HasCategory): Int = R.layout.li_category_adapter

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return CategoryViewHolder(view, false).apply {
                    // Signed-in users have the item posted through ObserverCenter for its
                    // listeners to add or remove. Anyone else is sent to the sign-in screen, and
                    // the item is left as it was.
                    favoriteDidClickHandler = { item ->
                        if (viewModel.globalController.isUserLogged()) ObserverCenter.itemMustBeAddOrRemoveFromFavorite.postNotification(item)
                        else RegistrationActivity.open(this@SelectCategoryActivity)
                    }
                }
            }
        }
        // The lambda picks the text each row is matched against while the user types: its title.
        adapter.registerSearchView(findViewById<SearchView>(R.id.searchView)) { it.title }
        recyclerView.adapter = adapter
        // finish runs only from the completion callback, after the playlist has loaded and been
        // stored as the selection, so the main screen finds it already selected.
        recyclerView.addOnItemClickListener<HasCategory> { item ->
            viewModel.selectCategory(item, type) { finish() }
        }
    }

    private fun setObservers() {
        // Runs on each change to the global categories, and at once if they are already loaded. It
        // asks getCategories for the current type instead of using the emitted value, so only that
        // type's list is shown. The as? cast skips the update when the adapter is not a
        // GenericAdapter.
        viewModel.globalController.categories.observe(this) {
            (findViewById<RecyclerView>(R.id.recyclerView).adapter as? GenericAdapter<HasCategory>)?.setItems(viewModel.getCategories(type))
        }
        viewModel.isLoading.observe(this) {
            // The lazy delegate creates the dialog the first time it is shown.
            if (it) progressBarDialog.showDialog() else progressBarDialog.hideDialog()
        }
    }

    companion object {
        private const val ITYPE = "itype"

        /**
         * onCreate parses the extra back with Gson under the same ITYPE key, so the two must stay
         * in step.
         */
        fun open(context: Context, type: CategoryType) {
            val intent = Intent(context, SelectCategoryActivity::class.java)
            intent.putObject(ITYPE, type)
            context.startActivity(intent)
        }
    }
}
