/*
 * Shows a garden screen with sixteen plant slots and live counts of fruit and sunshine records.
 * onCreate sets up the toolbar, binds both counts to GardenManager's Realm results, and gives each
 * slot a click handler that opens StoreActivity for an empty slot or PlantActivity for an occupied
 * one, both passing garden 1 and the slot index. Garden 1 plants with a plantTime are kept in
 * plantResults, and updatePlants repaints every slot from them, once in onCreate and again on each
 * change. onDestroy detaches the listeners before the activity goes away.
 */
package com.braroto.tovinapp.garden.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.FruitModel
import com.braroto.tovinapp.garden.model.PlantManager
import com.braroto.tovinapp.garden.model.PlantModel
import com.braroto.tovinapp.garden.model.SunshineModel
import com.braroto.tovinapp.model.MainRealm
import io.reactivex.disposables.Disposable
import io.realm.RealmChangeListener
import io.realm.RealmResults
import kotlin.properties.Delegates

class GardenActivity : Activity() {

    /**
     * Delegates.notNull throws if read before assignment; both properties are set in onCreate, and
     * plantResults is only read by click handlers after onCreate has finished.
     */
    var plantImageViews: Array<ImageView> by Delegates.notNull()
    var plantResults: RealmResults<PlantModel> by Delegates.notNull()

    var selectedLampModelDisposable: Disposable? = null
    var workTimeDisposable: Disposable? = null

    companion object {
        val TAG: String = GardenActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_garden)

        setActionBar(findViewById(R.id.toolbar))
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)



        // Each label holds the result size, and the matching listener rewrites it whenever those
        // results change.
        findViewById<TextView>(R.id.textFruit).text = GardenManager.fruitResults.size.toString()
        GardenManager.fruitResults.addChangeListener(fruitResultsListener)
        findViewById<TextView>(R.id.textSunshine).text = GardenManager.sunshineResults.size.toString()
        GardenManager.sunshineResults.addChangeListener(sunshineResultsListener)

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
                findViewById<ImageView>(R.id.imagePlant11),
                findViewById<ImageView>(R.id.imagePlant12),
                findViewById<ImageView>(R.id.imagePlant13),
                findViewById<ImageView>(R.id.imagePlant14),
                findViewById<ImageView>(R.id.imagePlant15))

        // The array index doubles as the "location" value, so slot 3 queries and passes location
        // 3.
        for ((position, imageView) in plantImageViews.withIndex())
        {
            imageView.isClickable = true
            imageView.setImageResource(R.drawable.ic_add)
            imageView.setOnClickListener( object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Log.d(GardenGrade1Fragment.TAG, "ClickFlower")

                    // Searching plantResults rather than the whole Realm means a slot counts as
                    // occupied only for a garden 1 plant whose plantTime is set.
                    val model = plantResults.where()
                            .equalTo("garden", 1)
                            .equalTo("location", position)
                            .findFirst()

                    if (model == null) {
                        val myIntent = Intent(this@GardenActivity, StoreActivity::class.java)
                        myIntent.putExtra("garden", 1)
                        myIntent.putExtra("location", position)
                        startActivity(myIntent)
                    }
                    else {
                        val myIntent = Intent(this@GardenActivity, PlantActivity::class.java)
                        myIntent.putExtra("garden", 1)
                        myIntent.putExtra("location", position)
                        startActivity(myIntent)
                    }
                }
            })
        }

        // This is assigned after the click handlers are created; they read it lazily on click, so
        // the order holds.
        plantResults = MainRealm.realm.where(PlantModel::class.java)
                .equalTo("garden", 1)
                .isNotNull("plantTime")
                .findAll()

        updatePlants()

        // Realm calls this after commits that change the query's matches, keeping the slot images
        // in step with stored plants.
        plantResults.addChangeListener(object : RealmChangeListener<RealmResults<PlantModel>> {
            override fun onChange(results: RealmResults<PlantModel>) {
                Log.i(TAG, "plantResults changed count: " + results.count())
                updatePlants()
            }
        })
    }

    override fun onDestroy() {
        // The listeners must be removed here, or the results would keep calling into this activity
        // after it is destroyed.
        GardenManager.sunshineResults.removeChangeListener(sunshineResultsListener)
        GardenManager.fruitResults.removeChangeListener(fruitResultsListener)
        plantResults.removeAllChangeListeners()

        selectedLampModelDisposable?.dispose()
        selectedLampModelDisposable = null

        workTimeDisposable?.dispose()
        workTimeDisposable = null

        super.onDestroy()
    }

    /**
     * Kept as a field so the same instance passed to addChangeListener can be passed to
     * removeChangeListener in onDestroy.
     */
    private val sunshineResultsListener = object: RealmChangeListener<RealmResults<SunshineModel>> {
        override fun onChange(results: RealmResults<SunshineModel>?) {
            findViewById<TextView>(R.id.textSunshine).text = GardenManager.sunshineResults.size.toString()
        }
    }

    private val fruitResultsListener = object: RealmChangeListener<RealmResults<FruitModel>> {
        override fun onChange(results: RealmResults<FruitModel>?) {
            findViewById<TextView>(R.id.textFruit).text = GardenManager.fruitResults.size.toString()
        }
    }

    /**
     * Every slot is reset to ic_add first, so a slot whose plant left the results shows as empty
     * again.
     */
    private fun updatePlants() {
        for (imageView in plantImageViews) {
            imageView.setImageResource(R.drawable.ic_add)
        }

        for (model in plantResults) {
            // A location outside 0 to 15 would throw an ArrayIndexOutOfBoundsException.
            val plantView = plantImageViews[model.location]

            // Use the image of the first stage whose growth limit the plant has not passed
            var imageId: Int = 0
            // With stages (10, A), (20, B), growth 15 skips A and stops at B; growth 25 passes
            // every limit, so the loop ends on the last stage's image, B.
            for (stage: PlantManager.PlantStage in PlantManager.plants[model.type].stages) {
                val (maxGrowth, stageImageId) = stage
                imageId = stageImageId
                if (model.growth <= maxGrowth) {
                    break
                }
            }

            // An empty stage list leaves imageId at 0, and the slot keeps the ic_add image.
            if (imageId != 0) {
                plantView.setImageResource(imageId)
            }
        }
    }

}
