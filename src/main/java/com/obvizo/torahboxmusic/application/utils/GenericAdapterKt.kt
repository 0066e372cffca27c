/*
 * Gives a RecyclerView click and long-click callbacks for its items. Each function sets a listener
 * on every child view as it attaches and clears it when the view detaches. Recycled views
 * therefore never carry a listener from an earlier use. The holder's adapter position is read when
 * the tap happens. One click variant reports position and view. The generic variant looks the item
 * up in a GenericAdapter's displayed list. The long-click variant reports position and view and
 * consumes the press. Each wraps the caller's lambda in a listener object before invoking it.
 */
@file:JvmName("GenericAdapterKt")

package com.obvizo.torahboxmusic.application.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports the clicked item's adapter position and its child view.
 */
fun RecyclerView.addOnItemClickListener(onItemClicked: (position: Int, view: View) -> Unit) {

    this.addOnChildAttachStateChangeListener(object: RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewDetachedFromWindow(view: View) {
            // Clearing on detach drops the callback for views leaving the screen; the next attach
            // sets it again.
            view.setOnClickListener(null)
        }

        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The position is read at click time, not attach time, so it follows later
                    // moves; a tap during a pending layout update (NO_POSITION) is ignored.
                    val holder = getChildViewHolder(view)
                    if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                    object : OnItemClickListener {
                        override fun onItemClicked(position: Int, view: View) {
                            onItemClicked(position, view)
                        }
                    }.onItemClicked(holder.adapterPosition, view)
                }

            })
        }

    })

}

/**
 * Unlike the position variant, this one passes the item itself, taken from whichever list the
 * adapter displays at click time.
 */
fun <T> RecyclerView.addOnItemClickListener(onItemClicked: (item: T) -> Unit) {

    this.addOnChildAttachStateChangeListener(object: RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewDetachedFromWindow(view: View) {
            view.setOnClickListener(null)
        }

        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val holder = getChildViewHolder(view)
                    // The cast to GenericAdapter<T> is unchecked, so T must match the adapter's
                    // item type. With any other adapter this yields null and the click does
                    // nothing.
                    val adapter = adapter as? GenericAdapter<T>
                    adapter?.let { ad ->
                        object : OnItemClickListener {
                            override fun onItemClicked(position: Int, view: View) {
                                // Uses the same list the adapter currently displays, so the
                                // position indexes the visible item; NO_POSITION finds none.
                                val list = if (ad.isFiltering()) ad.filteredItems else ad.listItems
                                list.getOrNull(holder.adapterPosition)?.let { onItemClicked(it) }
                            }
                        }.onItemClicked(holder.adapterPosition, view)
                    }

                }

            })
        }

    })

}

/**
 * Long-press counterpart of the position-and-view click listener.
 */
fun RecyclerView.addOnLongItemClickListener(onItemClicked: (position: Int, view: View) -> Unit) {

    this.addOnChildAttachStateChangeListener(object: RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewDetachedFromWindow(view: View) {
            view.setOnLongClickListener(null)
        }

        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    val holder = getChildViewHolder(view)
                    object : OnLongItemClickListener {
                        override fun onLongItemClicked(position: Int, view: View) {
                            onItemClicked(position, view)
                        }
                    }.onLongItemClicked(holder.adapterPosition, view)
                    // Returning true consumes the long press, so no ordinary click is dispatched
                    // for the same touch.
                    return true
                }

            })
        }

    })

}
