/*
 * Shows the plant catalogue as a fixed grid of twelve image and name slots, and buys a seed when a
 * slot is tapped. onCreate reads the target garden and location from the launching intent and
 * collects the twelve image views and twelve text views into parallel arrays. It then calls
 * updateStore, which maps the current page onto PlantManager.plants and gives each visible slot
 * its own click listener. A successful purchase plants the seed at the intent's garden and
 * location and closes the activity. A failed purchase only shows a Snackbar and leaves the store
 * open.
 */
package com.braroto.tovinapp.garden.view

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toolbar

import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.PlantManager

import kotlin.properties.Delegates

/**
 * StoreActivity
 * Shows up to 12 plants per page; tapping a plant purchases its seed
 * and plants it at the garden location passed in the intent.
 */

class StoreActivity : Activity() {

    companion object {
        private const val TAG = "StoreActivity"
    }

    /**
     * The notNull delegate throws if these arrays are read before they are assigned. onCreate
     * fills both arrays before updateStore reads them. The two arrays must keep the same length
     * and order, because updateStore pairs them by index.
     */
    var plantImageViews by Delegates.notNull<Array<ImageView>>()
    var plantTextViews by Delegates.notNull<Array<TextView>>()

    var page = 0
    /**
     * Integer division of the catalogue size by the twelve slots per page, computed when the
     * activity is constructed; for example, 25 plants gives 2.
     */
    var pageMax = PlantManager.plants.size / 12
    /**
     * Stays -1 when the intent carries no matching extra; garden and location are passed unchanged
     * to plantSeed.
     */
    var garden = -1
    var location = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setActionBar(toolbar)
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        /**
         * param from Activity
         */
        garden = intent.getIntExtra("garden", -1)
        location = intent.getIntExtra("location", -1)
        Log.d(TAG, "onCreate garden: $garden, location: $location")

        /**
         * findViews
         */
        plantImageViews = arrayOf(
                findViewById<ImageView>(R.id.imagePlant0),
                findViewById<ImageView>(R.id.imagePlant1),
                findViewById<ImageView>(R.id.imagePlant2),
                findViewById<ImageView>(R.id.imagePlant3),
                findViewById<ImageView>(R.id.imagePlant4),
                findViewById<ImageView>(R.id.imagePlant5),
                findViewById<ImageView>(R.id.imagePlant6),
                findViewById<ImageView>(R.id.imagePlant7),
                findViewById<ImageView>(R.id.imagePlant8),
                findViewById<ImageView>(R.id.imagePlant9),
                findViewById<ImageView>(R.id.imagePlant10),
                findViewById<ImageView>(R.id.imagePlant11)
        )

        plantTextViews = arrayOf(
                findViewById<TextView>(R.id.textName0),
                findViewById<TextView>(R.id.textName1),
                findViewById<TextView>(R.id.textName2),
                findViewById<TextView>(R.id.textName3),
                findViewById<TextView>(R.id.textName4),
                findViewById<TextView>(R.id.textName5),
                findViewById<TextView>(R.id.textName6),
                findViewById<TextView>(R.id.textName7),
                findViewById<TextView>(R.id.textName8),
                findViewById<TextView>(R.id.textName9),
                findViewById<TextView>(R.id.textName10),
                findViewById<TextView>(R.id.textName11)
        )

        updateStore()
    }

    private fun updateStore() {
        Log.d(TAG, "updateStore page: $page")
        var i = 0
        // i walks the image array and indexes the text array in step, so slot i shows plant page *
        // 12 + i; on page 1, slot 3 shows plant 15.
        for (plantImageView in plantImageViews) {
            val plantTextView = plantTextViews[i]
            val plantPosition = page * 12 + i

            // Slots past the end of the list are hidden. With 14 plants, page 1 shows slots 0 and
            // 1 (plants 12 and 13) and hides slots 2 to 11. INVISIBLE keeps the empty slots'
            // space, so the grid does not reflow.
            if (plantPosition > PlantManager.plants.lastIndex) {
                plantImageView.visibility = View.INVISIBLE
                plantTextView.visibility = View.INVISIBLE
            } else {
                plantImageView.visibility = View.VISIBLE
                plantTextView.visibility = View.VISIBLE
                plantTextView.text = PlantManager.plants[plantPosition].name
                // The thumbnail is the image of the plant's final stage.
                val imageRes = PlantManager.plants[plantPosition].stages.last().imageRes

                plantImageView.isClickable = true
                plantImageView.setImageResource(imageRes)
                // The lambda captures this slot's plantPosition, so each slot buys its own plant;
                // a later updateStore call replaces the listener.
                plantImageView.setOnClickListener {
                    Log.d(GardenGrade1Fragment.TAG, "ClickPlant: $plantPosition")
                    val plant = PlantManager.plants[plantPosition]
                    // A null result takes the failure branch below, where nothing is planted.
                    val model = GardenManager.purchaseSeed(plantPosition)
                    if (model != null) {
                        Snackbar.make(findViewById<FrameLayout>(R.id.layoutStore),
                                getString(R.string.activity_store_purchased) + ": " + plant.name,
                                Snackbar.LENGTH_LONG)
                                .setAction("Action", null)
                                .show()

                        // Planting happens only after a non-null purchase. finish then closes the
                        // store, so the Snackbar is shown just as the activity ends.
                        GardenManager.plantSeed(model, garden, location)
                        finish()
                    } else Snackbar.make(findViewById<FrameLayout>(R.id.layoutStore),
                            getString(R.string.activity_store_purchase) + ": " +
                                    plant.name + " " +
                                    getString(R.string.activity_store_failed),
                            Snackbar.LENGTH_LONG)
                            .setAction("Action", null)
                            .show()
                }
            }
            i++
        }
    }
}
