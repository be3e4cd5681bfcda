/*
 * Tests the seed store: StoreActivity, which shows every plant and buys the tapped one, and
 * StoreAdapter, the list form of the same catalogue. When the Intent carries a garden and a
 * location, buying plants the seed in that slot in Realm and closes the store. With no extras, the
 * seed stays in GardenManager.seedResults with Garden -1. A seed's price is paid in fruit rows,
 * which get a spendTime. A purchase without enough fruit changes nothing and leaves the store
 * open. Outcome messages are found by searching all text under the window's decor view.
 */
package com.braroto.tovinapp.garden

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.garden.model.FruitModel
import com.braroto.tovinapp.garden.model.PlantManager
import com.braroto.tovinapp.garden.model.PlantModel
import com.braroto.tovinapp.garden.view.GardenManager
import com.braroto.tovinapp.garden.view.StoreActivity
import com.braroto.tovinapp.garden.view.StoreAdapter
import com.braroto.tovinapp.model.MainRealm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StoreTest {

    /**
     * By default the store targets garden 1, location 3, the slot plantedAt(3) reads back.
     */
    private fun store(extras: Intent = Intent().putExtra("garden", 1).putExtra("location", 3)) =
        Robolectric.buildActivity(StoreActivity::class.java, extras).setup().get()

    /**
     * Returns the first stored PlantModel at garden 1 and the given location, or null when nothing
     * is planted there.
     */
    private fun plantedAt(location: Int): PlantModel? =
        MainRealm.realm.where(PlantModel::class.java).equalTo("garden", 1).equalTo("location", location).findFirst()

    @Test
    fun storeBuysSeedAndPlantsItInTheSlot() {
        startGarden(sunshine = 0, water = 0, fruit = 0)
        val activity = store()
        // The store has its own named views per plant index. Names 0 and 11 and the picture of
        // plant 5 are checked against the table.
        assertEquals(PlantManager.plants[0].name, activity.findViewById<TextView>(R.id.textName0).text.toString())
        assertEquals(PlantManager.plants[11].name, activity.findViewById<TextView>(R.id.textName11).text.toString())
        assertEquals(R.drawable.plant_grade3_name5_stage3, drawn(activity.findViewById(R.id.imagePlant5)))

        // Tapping plant 5's picture buys it even with zero fruit.
        activity.findViewById<ImageView>(R.id.imagePlant5).performClick()
        idle()
        // The seed is planted in slot 3 with type 5 and a plant time set.
        val model = plantedAt(3)!!
        assertEquals(5, model.Type)
        assertNotNull(model.PlantTime)
        assertTrue(activity.isFinishing)
        // The purchase message is searched among all texts under the decor view rather than in one
        // known view.
        assertTrue(texts(activity.window.decorView).contains(
                activity.getString(R.string.activity_store_purchased) + ": " + PlantManager.plants[5].name))
    }

    @Test
    fun notEnoughFruitFailsAndAPriceSpendsThatManyFruits() {
        // One fruit is one fewer than the price of 2 set below.
        startGarden(sunshine = 0, water = 0, fruit = 1)
        // every seed in the table is free: give plant 0 a price of 2 for this case
        val free = PlantManager.plants[0]
        // Rebuilds plant 0 with every field copied from the table entry except the price, which
        // becomes 2. The stage list is spread back in as varargs.
        PlantManager.plants[0] = with(free) {
            PlantManager.Plant(name, plantingPattern, plantingSeason, plantingTemperature, plantingDifficulty,
                    sunshineRequirement, waterRequirement, description, growthVolume, fruitVolume, 2, imageRes,
                    *stages.toTypedArray())
        }
        // The finally block puts the original entry back, even if an assert fails, so other tests
        // see the unchanged shared table.
        try {
            val activity = store()
            activity.findViewById<ImageView>(R.id.imagePlant0).performClick()
            idle()
            // With 1 fruit against a price of 2 the purchase fails. The failure text is shown,
            // nothing is planted, the single fruit stays unspent and the store stays open.
            assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.activity_store_purchase) + ": " +
                    free.name + " " + activity.getString(R.string.activity_store_failed)))
            assertTrue(MainRealm.realm.where(PlantModel::class.java).findAll().isEmpty())
            assertEquals(1, GardenManager.fruitResults.size)
            assertFalse(activity.isFinishing)

            // A second fruit makes 2 available, exactly the price.
            MainRealm.realm.executeTransaction { it.copyToRealm(FruitModel().apply { type = 0; gainTime = Date() }) }
            // Checked without idling, so this purchase is applied inside the click.
            activity.findViewById<ImageView>(R.id.imagePlant0).performClick()
            assertEquals(0, plantedAt(3)!!.Type)
            assertEquals(0, GardenManager.fruitResults.size)
            // Both fruit rows now have spendTime set, so a price of 2 spends two rows, and no
            // unspent fruit remains.
            assertEquals(2, MainRealm.realm.where(FruitModel::class.java).isNotNull("spendTime").findAll().size)
        } finally {
            PlantManager.plants[0] = free
        }
    }

    @Test
    fun seedBoughtWithoutASlotStaysASeed() {
        startGarden(sunshine = 0, water = 0, fruit = 0)
        // An empty Intent gives the store no garden and no location.
        val activity = store(Intent())
        activity.findViewById<ImageView>(R.id.imagePlant2).performClick()
        // single() fails unless exactly one seed result exists. The seed keeps type 2, and Garden
        // -1 marks it as not placed.
        val seed = GardenManager.seedResults.single()
        assertEquals(2, seed.Type)
        assertEquals(-1, seed.Garden)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storeAdapterListsSeedsWithPrices() {
        startGarden(sunshine = 0, water = 0, fruit = 0)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val picked = mutableListOf<Int>()
        // A bare RecyclerView with a linear layout manager hosts the adapter away from its usual
        // screen.
        val recycler = RecyclerView(activity)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = StoreAdapter(object : StoreAdapter.Listener {
            override fun onSelected(position: Int) {
                picked.add(position)
            }
        })
        // Attaching the list as the content view lets its rows be laid out and bound.
        activity.setContentView(recycler)
        assertEquals(PlantManager.plants.size, recycler.adapter!!.itemCount)
        val item = row(recycler, 1)
        assertEquals(PlantManager.plants[1].name, item.findViewById<TextView>(R.id.textName).text.toString())
        // The price text is seedPrice written as a decimal number.
        assertEquals(PlantManager.plants[1].seedPrice.toString(), item.findViewById<TextView>(R.id.textPrice).text.toString())
        assertEquals(R.drawable.plant_grade3_name1_stage3, drawn(item.findViewById(R.id.image)))
        item.findViewById<View>(R.id.cardView).performClick()
        // As in the plant list, 200 ms of looper time lets a delayed selection callback run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(1), picked)
    }
}
