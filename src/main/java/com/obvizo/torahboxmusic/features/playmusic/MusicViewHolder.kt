/*
 * Binds one Music item to a list row: title and author text, cover image, and a favorite icon that
 * follows isFavorite. Taps on the favorite, menu and author views go to nullable handler
 * properties that the owner sets, so a tap does nothing while its handler is unset. shownMusic
 * tracks the row's current item, so the favorite-change observer set up at first bind refreshes
 * whichever item the row shows after recycling.
 */
package com.obvizo.torahboxmusic.features.playmusic

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.extensions.loadCoverFrom
import com.obvizo.torahboxmusic.application.utils.GenericAdapter
import com.obvizo.torahboxmusic.models.music.Music
import com.obvizo.torahboxmusic.views.textview.PrimaryTextView

class MusicViewHolder(itemView: View, val context: Context) :
    RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<Music> {

    var favoriteDidClickHandler: ((Music) -> Unit)? = null
    var menuBtnDidClickHandler: ((Music) -> Unit)? = null
    var authorDidClickHandler: ((String) -> Unit)? = null
    /**
     * Stays null until the first bind, and that null is also what lets bind register the observer
     * only once.
     */
    private var shownMusic: Music? = null

    override fun bind(data: Music, searchedText: String) {
        itemView.findViewById<PrimaryTextView>(R.id.titleTxt).text = data.title
        itemView.findViewById<PrimaryTextView>(R.id.authorTxt).text = data.author

        updateFavoriteBtn(itemView, data)

        // Listeners are replaced on each bind, so every closure captures the current data rather
        // than an item from an earlier bind.
        itemView.findViewById<ImageView>(R.id.favoriteBtn).setOnClickListener {
            favoriteDidClickHandler?.invoke(data)
        }

        itemView.findViewById<ImageView>(R.id.menuBtn).setOnClickListener {
            menuBtnDidClickHandler?.invoke(data)
        }

        itemView.findViewById<PrimaryTextView>(R.id.authorTxt).setOnClickListener {
            // A tap on the author is ignored when authorID is null.
            data.authorID?.let {
                authorDidClickHandler?.invoke(it)
            }
        }

        itemView.context.loadCoverFrom(data.imageURL, itemView.findViewById<ImageView>(R.id.coverImg))

        // Refresh the favorite icon whenever a favorite status changes elsewhere; the row observes
        // once, at its first bind
        if (shownMusic == null) ObserverCenter.favoriteStatusDidChange.observe(itemView.context as LifecycleOwner, {
            // Rereads isFavorite from the Music the row shows now, so the icon changes only if that
            // instance's flag was updated.
            shownMusic?.let { updateFavoriteBtn(itemView, it) }
        })
        // This is set after the null check, so the observer is registered on the first bind only.
        shownMusic = data
    }

    internal fun updateFavoriteBtn(view: View, data: Music) {
        view.findViewById<ImageView>(R.id.favoriteBtn).setImageDrawable(
            if (data.isFavorite) Drawables.favoriteFilled
            else Drawables.favoriteOutlined
        )
    }
}
