/*
 * Binds a HasCategory to a list row: sets the title with the search text highlighted, applies the
 * constructor flags to the favorite and menu buttons, loads a rounded cover and forwards button
 * taps to optional handler lambdas. The favorite icon follows the item's isFavorite flag at each
 * bind and on every ObserverCenter change signal. shownItem tracks which item the recycled row
 * currently shows. The itemView context must be a LifecycleOwner, because the first bind casts it
 * to one.
 */
package com.obvizo.torahboxmusic.features.selectcategory

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.Drawables
import com.obvizo.torahboxmusic.application.constants.ObserverCenter
import com.obvizo.torahboxmusic.application.constants.TBColor
import com.obvizo.torahboxmusic.application.extensions.toDp
import com.obvizo.torahboxmusic.application.extensions.loadCoverFrom
import com.obvizo.torahboxmusic.application.extensions.highlight
import com.obvizo.torahboxmusic.application.extensions.setHidden
import com.obvizo.torahboxmusic.application.extensions.setGone
import com.obvizo.torahboxmusic.application.utils.GenericAdapter
import com.obvizo.torahboxmusic.models.category.HasCategory
import com.obvizo.torahboxmusic.views.textview.PrimaryTextView

class CategoryViewHolder(itemView: View,
                         private val isFavoriteBtnHidden: Boolean,
                         val isMenuBtnGone: Boolean = true)
    : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<HasCategory> {

    /**
     * Set by the adapter's owner; while null, a tap does nothing.
     */
    var menuDidClickHandler: ((HasCategory) -> Unit)? = null
    var favoriteDidClickHandler: ((HasCategory) -> Unit)? = null
    /**
     * Null until the first bind, which is what limits observer registration to one.
     */
    private var shownItem: HasCategory? = null

    override fun bind(data: HasCategory, searchedText: String) {
        with(itemView) {
            findViewById<PrimaryTextView>(R.id.titleTxt).text = data.title
            findViewById<PrimaryTextView>(R.id.titleTxt).highlight(searchedText, TBColor.accent)
            findViewById<ImageView>(R.id.favoriteBtn).setHidden(isFavoriteBtnHidden)
            findViewById<ImageView>(R.id.menuBtn).setGone(isMenuBtnGone)

            updateFavoriteBtn(data)
            context.loadCoverFrom(data.imageURL, findViewById<ImageView>(R.id.coverImg), radius = 25f.toDp)

            // Listeners are replaced on every bind, so a tap reports the latest bound item, not an
            // earlier one of this recycled row.
            findViewById<ImageView>(R.id.menuBtn).setOnClickListener { menuDidClickHandler?.invoke( data ) }
            findViewById<ImageView>(R.id.favoriteBtn).setOnClickListener { favoriteDidClickHandler?.invoke( data ) }

            // Refresh the favorite icon of the item shown now whenever a favorite status changes;
            // the row observes once, at its first bind
            if (shownItem == null) ObserverCenter.favoriteStatusDidChange.observe( itemView.context as LifecycleOwner, {
                // Reads shownItem when notified rather than the captured data, so a reused row
                // refreshes its current item.
                shownItem?.let { updateFavoriteBtn(it) }
            })
            // Assigned after the null check, so that check passes only on the first bind.
            shownItem = data
        }
    }

    /**
     * Extension on View so findViewById searches the receiver, which is itemView at every call.
     */
    fun View.updateFavoriteBtn(data: HasCategory) {
        findViewById<ImageView>( R.id.favoriteBtn ).setImageDrawable( if ( data.isFavorite ) Drawables.favoriteFilled else Drawables.favoriteOutlined)
    }
}
