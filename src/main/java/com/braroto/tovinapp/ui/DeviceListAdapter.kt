/*
 * Feeds a RecyclerView with one row for each entry of DeviceControllerManager.deviceControllers,
 * followed by one trailing discovery row. getItemViewType maps a position to a view type.
 * onCreateViewHolder inflates the holder for that type, and onBindViewHolder hands the holder its
 * controller, cast to the type chosen earlier. While the adapter is attached to a RecyclerView, it
 * subscribes to deviceControllersObservable and redraws every row on each emission. Clicks on lamp
 * and pencap rows are passed on to the Listener as the clicked position.
 */
package com.braroto.tovinapp.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import com.braroto.tovinapp.R
import com.braroto.tovinapp.device.controller.DeviceControllerManager
import com.braroto.tovinapp.device.lamp.controller.LampController
import com.braroto.tovinapp.device.lamp.view.LampViewHold
import com.braroto.tovinapp.device.pencap.controller.PencapController
import com.braroto.tovinapp.device.pencap.view.PencapViewHold
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * listener may be null or replaced at any time; the click callbacks read the property on each
 * click, so a later assignment also applies to rows that already exist.
 */
class DeviceListAdapter(var listener: Listener? = null, val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the subscription started in onAttachedToRecyclerView; it is set between attach and
     * detach and null otherwise.
     */
    var deviceControllersDisposable: Disposable? = null

    interface Listener {
        fun onSelected(position: Int)
    }

    /**
     * value is the integer that RecyclerView carries as the view type; Add serves both the
     * trailing row and any controller that is neither a lamp nor a pencap.
     */
    private enum class ItemViewType(val value: Int) {
        Add(0), Lamp(1), Pencap(2)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        Log.d(TAG, "onAttachedToRecyclerView")
        // Each emission refreshes every row, because the item count and row types are read
        // straight from DeviceControllerManager; observeOn moves notifyDataSetChanged onto the
        // main thread.
        deviceControllersDisposable = DeviceControllerManager
            .deviceControllersObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { Log.d(TAG, "controllers count: $it"); notifyDataSetChanged()}
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        Log.d(TAG, "onDetachedFromRecyclerView")
        // Disposing stops the refreshes once the list is gone, and clearing the field means the
        // next attach starts with a new subscription.
        deviceControllersDisposable?.dispose()
        deviceControllersDisposable = null
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        Log.d(TAG, "onViewAttachedToWindow")
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        Log.d(TAG, "onViewDetachedFromWindow")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because getItemViewType chose LampViewHold only for a LampController at
        // this same position; the pencap branch works the same way.
        if (holder is LampViewHold) {
            holder.onBind(DeviceControllerManager.deviceControllers[position] as LampController)
        } else if (holder is PencapViewHold) {
            holder.onBind(DeviceControllerManager.deviceControllers[position] as PencapController)
        } else if (holder is DeviceDiscoveryViewHold) {
            holder.onBind()
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Recycling is forwarded to the holder's own onRecycled, matched by holder type as in
        // onBindViewHolder.
        if (holder is LampViewHold) {
            holder.onRecycled()
        } else if (holder is PencapViewHold) {
            holder.onRecycled()
        } else if (holder is DeviceDiscoveryViewHold) {
            holder.onRecycled()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when {
            // viewType comes from getItemViewType; with 2 controllers, positions 0 and 1 get Lamp
            // or Pencap and position 2 gets Add.
            viewType == ItemViewType.Add.value -> {
                return DeviceDiscoveryViewHold(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.view_hold_discovery,
                        parent, false
                    ),
                    object : DeviceDiscoveryViewHold.Listener {
                        // Clicks on the discovery row are not forwarded to listener.
                        override fun onClicked(position: Int) {
                        }
                    },
                    context = context
                )
            }
            viewType == ItemViewType.Lamp.value -> {
                return LampViewHold(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.view_hold_lamp,
                        parent, false
                    ),
                    object : LampViewHold.Listener {
                        override fun onClicked(position: Int) {
                            // The adapter only forwards the position reported by the holder, and
                            // does nothing when listener is null.
                            listener?.onSelected(position)
                        }
                    },
                    context = context
                )
            }
            viewType == ItemViewType.Pencap.value -> {
                return PencapViewHold(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.view_hold_pencap,
                        parent, false
                    ),
                    object : PencapViewHold.Listener {
                        override fun onClicked(position: Int) {
                            listener?.onSelected(position)
                        }
                    },
                    context = context
                )
            }
            else -> {
                // should never be called
                return DeviceDiscoveryViewHold(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.view_hold_discovery,
                        parent, false
                    ),
                    context = context
                )
            }
        }
    }


    override fun getItemCount(): Int {
        // The extra 1 is the discovery row, so an empty controller list still shows exactly 1 row.
        return DeviceControllerManager.deviceControllers.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The position equal to the list size is the discovery row; checking it first means
        // deviceControllers[size] is never read.
        if (position == DeviceControllerManager.deviceControllers.size) {
            return ItemViewType.Add.value
        }
        val deviceController = DeviceControllerManager.deviceControllers[position]
        return when (deviceController) {
            is LampController -> {
                ItemViewType.Lamp.value
            }
            is PencapController -> {
                ItemViewType.Pencap.value
            }
            else -> {
                // Unknown controller types fall back to the discovery row, which onBindViewHolder
                // binds without any controller.
                ItemViewType.Add.value
            }
        }
    }

    companion object {
        private const val TAG = "DeviceListAdapter"
    }
}
