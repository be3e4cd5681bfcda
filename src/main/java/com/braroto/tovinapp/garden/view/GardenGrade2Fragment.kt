/*
 * Inflates garden 2's layout and exposes its ten flower image views through flowerImageViews.
 * onViewCreated only logs, so no slot gets a click handler or an image here. Reading
 * flowerImageViews when the fragment has no view fails, because getView() is then null.
 */
package com.braroto.tovinapp.garden.view

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.braroto.tovinapp.R

class GardenGrade2Fragment: Fragment() {
    companion object {
        val TAG = "GardenGrade2Fragment"
    }

    /**
     * Passing false leaves it to the fragment framework to attach the inflated view to the
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater!!.inflate(R.layout.fragment_garden_grade2, container, false)

    // Looked up on each access in the fragment's current view, which is new after the view is
    // recreated
    val flowerImageViews: Array<ImageView>
        get() = arrayOf<ImageView>(
            getView().findViewById(R.id.imageViewFlower00),
            getView().findViewById(R.id.imageViewFlower01),
            getView().findViewById(R.id.imageViewFlower02),
            getView().findViewById(R.id.imageViewFlower03),
            getView().findViewById(R.id.imageViewFlower04),
            getView().findViewById(R.id.imageViewFlower05),
            getView().findViewById(R.id.imageViewFlower06),
            getView().findViewById(R.id.imageViewFlower07),
            getView().findViewById(R.id.imageViewFlower08),
            getView().findViewById(R.id.imageViewFlower09)
        )

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated")

    }
}
