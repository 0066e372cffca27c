/*
 * Shows one favorites tab as a list. The tab arrives as a Gson JSON string in the arguments and is
 * decoded in onCreate. In onViewCreated the fragment registers its LiveData observers, installs
 * the RecyclerView adapter and then asks the view model for that tab's favorites. The results come
 * back through favoritesCategory into the adapter, and isLoading shows or hides a progress dialog.
 * Item clicks, favorite toggles and playlist playback go to the view model or ObserverCenter, and
 * some of them finish the host activity.
 */
package com.obvizo.torahboxmusic.features.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.putObject as putJsonObject
import com.obvizo.torahboxmusic.application.utils.GenericAdapter
import com.obvizo.torahboxmusic.application.utils.ProgressBarDialog
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.application.utils.addOnItemClickListener
import com.obvizo.torahboxmusic.features.selectcategory.CategoryViewHolder
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.jvm.JvmStatic

class FavoritesFragment : Fragment() {
    internal val viewModel by Resolving(FavoritesViewModel::class.java)
    /**
     * Lazy because requireContext only works once the fragment is attached. The dialog is built
     * the first time a loading state arrives.
     */
    private val progressBarDialog by lazy { ProgressBarDialog(requireContext()) }
    /**
     * Stays null when the fragment was created without arguments, and that null is passed on to
     * the view model.
     */
    internal var type: FavoritesViewModel.Tab? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Decodes the JSON string that newInstance stored under "atype".
        type = arguments?.let {
            val tab = it.getString("atype")
            Gson().fromJson<FavoritesViewModel.Tab>(tab, object : TypeToken<FavoritesViewModel.Tab>() {}.type)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    /**
     * The adapter is installed before getFavorites, so the favoritesCategory observer finds a
     * GenericAdapter to fill. Without it, the safe cast would drop the items.
     */
    private fun setup() {
        setObservers()
        setUI()
        setRecyclerView()
        getFavorites()
    }

    private fun setRecyclerView() {
        with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = LinearLayoutManager(context)
            adapter = object : GenericAdapter<HasCategory>() {
                override fun getLayoutId(position: Int, obj: HasCategory): Int {
                    return R.layout.li_category_adapter
                }

                override fun getViewHolder(itemView: View, viewType: Int): RecyclerView.ViewHolder {
                    // Each row's favorite toggle posts its item through ObserverCenter rather than
                    // calling the view model directly.
                    return CategoryViewHolder(itemView,false).apply {
                        favoriteDidClickHandler = {
                            ObserverCenter.itemMustBeAddOrRemoveFromFavorite.postNotification(it)
                        }
                    }
                }
            }
            // Clicks are handled by the view model for this fragment's tab. The callback lets it
            // close the host activity once it has finished with the click.
            addOnItemClickListener<HasCategory>{
                viewModel.handleItemClickFor(it, type) {
                    activity?.finish()
                }
            }
        }
    }

    private fun getFavorites() {
        viewModel.getFavorites(type)
    }

    /**
     * Called by FavoritesActivity when its play button is pressed. The host closes right after
     * playback is requested.
     */
    fun readPlaylist() {
        viewModel.readFavoritePlaylist()
        activity?.finish()
    }

    private fun setObservers() {
        observeFavorite()
        observeLoadingState()
    }

    private fun observeFavorite() {
        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed. A null
        // list is ignored.
        viewModel.favoritesCategory.observe(viewLifecycleOwner, Observer {
            it?.let {
                with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
                    (adapter as? GenericAdapter<HasCategory>)?.setItems(it)
                }
            }
        })
    }

    private fun observeLoadingState() {
        viewModel.isLoading.observe(viewLifecycleOwner, Observer {
            // A true value shows the progress dialog and a false one hides it.
            if (it) progressBarDialog.showDialog() else progressBarDialog.hideDialog()
        })
    }

    private fun setUI() {

    }

    companion object {

        /**
         * Stores the tab in the arguments under the key that onCreate reads back, so it survives
         * the fragment being recreated.
         */
        @JvmStatic
        fun newInstance(type: FavoritesViewModel.Tab): FavoritesFragment {
            return FavoritesFragment()
                    .apply {
                        arguments = Bundle().apply {
                            putJsonObject("atype", type)
                        }
                    }
        }
    }
}
