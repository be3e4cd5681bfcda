/*
 * Shows one garden plot's plant, chosen by the "garden" and "location" intent extras, from
 * GardenManager's Realm results. It joins the stored row with its static PlantManager definition
 * to fill in the text, the rating icons and the growth display. Tapping the sunshine or water card
 * passes the plant to GardenManager and then refreshes growth through updateGrowth. The remove
 * button passes the row to GardenManager.removePlant and closes the screen. Three Realm change
 * listeners keep the counts current and announce new fruit; onCreate adds them and onDestroy must
 * remove the same three.
 */
package com.braroto.tovinapp.garden.view

import android.app.Activity
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.FruitModel
import com.braroto.tovinapp.garden.model.PlantManager
import com.braroto.tovinapp.garden.model.PlantModel
import com.braroto.tovinapp.garden.model.SunshineModel
import com.braroto.tovinapp.garden.model.WaterModel
import com.braroto.tovinapp.view.CircleProgressView
import com.braroto.tovinapp.view.ColorCardView

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

class PlantActivity : Activity() {
    /**
     * Set in onCreate from the intent extras, holding -1 when an extra is absent, and used only as
     * the two keys of the plantModel query.
     */
    var garden: Int? = null
    var location: Int? = null

    /**
     * The stored row for this plot, with the mutable growth value; every handler dereferences it
     * with !!, so onCreate requires a row matching garden and location.
     */
    var plantModel: PlantModel? = null
    /**
     * The static definition for plantModel.type, supplying the name, texts, the three 0 to 4
     * ratings, growthVolume and the image stages.
     */
    var plant: PlantManager.Plant? = null

    /**
     * Ignores both callback arguments and rereads the whole collection, so an insert, a delete or
     * a modification all refresh the shown count.
     */
    private val sunshineResultsListener =
        OrderedRealmCollectionChangeListener { _: RealmResults<SunshineModel>?, _: OrderedCollectionChangeSet? ->
            findViewById<TextView>(R.id.textSunshine).text = GardenManager.sunshineResults.size.toString()
            // While the sunshine collection is empty the card takes no clicks; new sunshine makes
            // it clickable again.
            findViewById<ColorCardView>(R.id.cardViewSunshine).isClickable = GardenManager.sunshineResults.isNotEmpty()
        }

    /**
     * Mirrors the sunshine listener for the water collection, updating its count and the water
     * card's clickability.
     */
    private val waterResultsListener =
        OrderedRealmCollectionChangeListener { _: RealmResults<WaterModel>?, _: OrderedCollectionChangeSet? ->
            findViewById<TextView>(R.id.textWater).text = GardenManager.waterResults.size.toString()
            findViewById<ColorCardView>(R.id.cardViewWater).isClickable = GardenManager.waterResults.isNotEmpty()
        }

    /**
     * Reacts only to insertions: deletions and modifications produce no toast, and a null change
     * set is ignored.
     */
    private val fruitResultsChangedListener =
        OrderedRealmCollectionChangeListener { _: RealmResults<FruitModel>?, changeSet: OrderedCollectionChangeSet? ->
            if (changeSet == null) return@OrderedRealmCollectionChangeListener

            // handle insertions
            if (changeSet.insertions.isNotEmpty()) {
                Log.d(TAG, "fruitResultsChangedListener insertions: ${changeSet.insertions.size}")

                // The toast puts the number of rows inserted in this one notification between the
                // two strings, so three fruit arriving together give a single toast with 3 in it.
                Toast.makeText(
                        this,
                        getString(R.string.activity_plant_got_fruit_begin) +
                                changeSet.insertions.size +
                                getString(R.string.activity_plant_got_fruit_end),
                        Toast.LENGTH_LONG).show()
            }
        }


    /**
     * Order matters: the layout must be set before any findViewById, and plant and plantModel must
     * be assigned before updateGrowth and the click handlers read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_plant)

        garden = intent.getIntExtra("garden", -1)
        location = intent.getIntExtra("location", -1)

        // findFirst yields null when no row matches, which the !! on the next use turns into an
        // exception; if several rows match, the first in the results' order is used.
        plantModel = GardenManager.plantResults.where()
            .equalTo("garden", garden)
            .equalTo("location", location)
            .findFirst()

        // The plant definition is looked up by the row's type, which must be a valid index into
        // PlantManager.plants.
        plant = PlantManager.plants[plantModel!!.type]

        // Runs once here for the first image, text and ring, and again after each sunshine or
        // water tap.
        updateGrowth()

        findViewById<TextView>(R.id.textViewName).text = plant!!.name
        findViewById<TextView>(R.id.textViewPlantingPattern).text = plant!!.plantingPattern
        findViewById<TextView>(R.id.textViewPlantingSeason).text = plant!!.plantingSeason
        findViewById<TextView>(R.id.textViewPlantingTemperature).text = plant!!.plantingTemperature
        findViewById<TextView>(R.id.textViewDescription).text = plant!!.description
        // Lets a long description scroll inside its own TextView rather than being cut off.
        findViewById<TextView>(R.id.textViewDescription).movementMethod = ScrollingMovementMethod()

        // A rating of n makes the first n of the five icons visible and hides the rest, so 2 shows
        // icons 1 and 2. A value outside 0 to 4 matches no branch and leaves the icons as the
        // layout set them.
        when(plant!!.sunshineRequirement) {
            0 -> {
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement1).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement2).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement3).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement5).visibility = View.GONE
            }
            1 -> {
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement2).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement3).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement5).visibility = View.GONE
            }
            2 -> {
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement3).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement5).visibility = View.GONE
            }
            3 -> {
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement5).visibility = View.GONE
            }
            4 -> {
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingSunshineRequirement5).visibility = View.GONE
            }
        }
        // Same icon scheme as the sunshine rating, applied to the water icons.
        when(plant!!.waterRequirement) {
            0 -> {
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement1).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement2).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement3).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement5).visibility = View.GONE
            }
            1 -> {
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement2).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement3).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement5).visibility = View.GONE
            }
            2 -> {
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement3).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement5).visibility = View.GONE
            }
            3 -> {
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement5).visibility = View.GONE
            }
            4 -> {
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingWaterRequirement5).visibility = View.GONE
            }
        }
        // Same icon scheme again, applied to the difficulty icons.
        when(plant!!.plantingDifficulty) {
            0 -> {
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty1).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty2).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty3).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty5).visibility = View.GONE
            }
            1 -> {
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty2).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty3).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty5).visibility = View.GONE
            }
            2 -> {
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty3).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty5).visibility = View.GONE
            }
            3 -> {
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty4).visibility = View.GONE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty5).visibility = View.GONE
            }
            4 -> {
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewPlantingDifficulty5).visibility = View.GONE
            }
        }

        // Added here and removed in onDestroy, so fruit toasts appear only while this screen
        // exists.
        GardenManager.fruitResults.addChangeListener(fruitResultsChangedListener)

        // Both counts are written directly here so the cards show a value before any change
        // notification arrives.
        findViewById<TextView>(R.id.textSunshine).text =
            GardenManager.sunshineResults.size.toString()
        findViewById<TextView>(R.id.textWater).text =
            GardenManager.waterResults.size.toString()


        GardenManager.sunshineResults.addChangeListener(sunshineResultsListener)
        GardenManager.waterResults.addChangeListener(waterResultsListener)

        // A tap calls GardenManager only while growth is below growthVolume. With growthVolume 10,
        // growth 9 calls addSunshine, but growth 10 shows the maximum-growth toast instead.
        // updateGrowth then rereads plantModel.growth, so it shows the value left by the
        // GardenManager call.
        findViewById<ColorCardView>(R.id.cardViewSunshine).setOnClickListener {
            if (plantModel!!.growth < plant!!.growthVolume) {
                GardenManager.addSunshine(plantModel!!)
                updateGrowth()
            } else {
                Toast.makeText(this, getString(R.string.activity_plant_growth_max), Toast.LENGTH_LONG).show()
            }
        }
        // Same guard and refresh as the sunshine card, but calls addWater.
        findViewById<ColorCardView>(R.id.cardViewWater).setOnClickListener {
            if (plantModel!!.growth < plant!!.growthVolume) {
                GardenManager.addWater(plantModel!!)
                updateGrowth()
            } else {
                Toast.makeText(this, getString(R.string.activity_plant_growth_max), Toast.LENGTH_LONG).show()
            }
        }

        // finish runs right after the removal, so no further tap handler runs on this plant, and
        // onDestroy then detaches the listeners.
        findViewById<Button>(R.id.buttonRemove).setOnClickListener {
            GardenManager.removePlant(plantModel!!)
            finish()
        }
    }

    /**
     * Picks the image for the current growth, walking stages in iteration order, which must be
     * ascending by maxGrowth. It takes the first entry whose maxGrowth is not below growth, or the
     * last entry if growth passes them all. With stages 0→a, 5→b, 10→c: growth 5 gives b, growth 7
     * gives c, growth 12 gives c. With no stages, resource stays 0 and the image is left as it is.
     */
    private fun updateGrowth() {
        // Zero marks that no stage was seen, since the loop assigns a resource on every pass it
        // makes.
        var resource = 0
        for ((maxGrowth, res) in plant!!.stages) {
            resource = res
            // The comparison is strict, so a growth equal to a stage's maxGrowth stays on that
            // stage and breaks there.
            if (plantModel!!.growth > maxGrowth) continue
            break
        }
        if (resource != 0) {
            findViewById<ImageView>(R.id.imageView).setImageResource(resource)
        }

        // Shown as a fraction of the plant's capacity, for example "7 / 10".
        findViewById<TextView>(R.id.textGrowth).text = "${plantModel!!.growth} / ${plant!!.growthVolume}"
        // Growth is converted to Float before dividing, so 7 and 10 give 0.7 rather than integer
        // 0. A growthVolume of 0 gives Infinity, or NaN when growth is also 0.
        findViewById<CircleProgressView>(R.id.circleProgressView).setProgress(plantModel!!.growth.toFloat() / plant!!.growthVolume)
    }

    /**
     * Removes exactly the three listeners added in onCreate, so the shared GardenManager
     * collections stop calling into this destroyed activity. Any listener added in onCreate needs
     * a matching removal here.
     */
    override fun onDestroy() {
        GardenManager.sunshineResults.removeChangeListener(sunshineResultsListener)
        GardenManager.waterResults.removeChangeListener(waterResultsListener)
        GardenManager.fruitResults.removeChangeListener(fruitResultsChangedListener)
        super.onDestroy()
    }

    companion object {
        /**
         * Log tag used when fruit insertions are reported.
         */
        private const val TAG = "PlantActivity"
    }
}
