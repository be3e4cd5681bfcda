/*
 * Tracks the garden's Realm data and turns the counts of unspent fruit, sunshine and water into
 * streams, then spends those resources to buy seeds and grow plants. The init block runs on first
 * use of the object. It opens queries on MainRealm.realm, pushes each starting size into a
 * BehaviorSubject, and pushes the size again whenever a change listener fires. Every write happens
 * inside executeTransaction. Spending a resource sets its spendTime, which drops it from the
 * matching query and so lowers the count that subscribers see.
 */
package com.braroto.tovinapp.garden.view

import com.braroto.tovinapp.garden.model.FruitModel
import com.braroto.tovinapp.garden.model.PlantManager
import com.braroto.tovinapp.garden.model.PlantModel
import com.braroto.tovinapp.garden.model.SunshineModel
import com.braroto.tovinapp.garden.model.WaterModel
import com.braroto.tovinapp.model.MainRealm
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.realm.RealmResults
import java.util.Date
import kotlin.properties.Delegates

object GardenManager {
    private const val TAG = "GardenManager"

    /**
     * plantResults and seedResults come from findAllAsync, so they can be empty until Realm loads
     * them; seedResults keeps only plants with a null plantTime, meaning bought but not yet
     * planted.
     */
    var plantResults : RealmResults<PlantModel> by Delegates.notNull()
    var seedResults : RealmResults<PlantModel> by Delegates.notNull()
    var fruitResults : RealmResults<FruitModel> by Delegates.notNull()
    var sunshineResults : RealmResults<SunshineModel> by Delegates.notNull()
    var waterResults : RealmResults<WaterModel> by Delegates.notNull()

    /**
     * A BehaviorSubject replays its latest count to each new subscriber; it holds 0 until init
     * pushes the real size.
     */
    private val sunshineCountSubject = BehaviorSubject.createDefault(0)
    /**
     * Exposed as Observable so callers can read counts but not push them.
     */
    val sunshineCountObservable : Observable<Int>
        get()  {
            return sunshineCountSubject
        }
    private val waterCountSubject = BehaviorSubject.createDefault(0)
    val waterCountObservable : Observable<Int>
        get()  {
            return waterCountSubject
        }
    private val fruitCountSubject = BehaviorSubject.createDefault(0)
    val fruitCountObservable : Observable<Int>
        get()  {
            return fruitCountSubject
        }

    init {
        plantResults = MainRealm.realm.where(PlantModel::class.java).findAllAsync()
        seedResults = MainRealm.realm.where(PlantModel::class.java).isNull("plantTime").findAllAsync()
        // The synchronous findAll makes the size correct for the onNext on the next line; after
        // that, the listener keeps the count in step after each commit that changes the set.
        fruitResults = MainRealm.realm.where(FruitModel::class.java).isNull("spendTime").findAll()
        fruitCountSubject.onNext(fruitResults.size)
        fruitResults.addChangeListener { it ->
            fruitCountSubject.onNext(fruitResults.size)
        }
        sunshineResults = MainRealm.realm.where(SunshineModel::class.java).isNull("spendTime").findAll()
        sunshineCountSubject.onNext(sunshineResults.size)
        sunshineResults.addChangeListener { it ->
            sunshineCountSubject.onNext(sunshineResults.size)
        }
        waterResults = MainRealm.realm.where(WaterModel::class.java).isNull("spendTime").findAll()
        waterCountSubject.onNext(waterResults.size)
        waterResults.addChangeListener { it ->
            waterCountSubject.onNext(waterResults.size)
        }
    }
    /**
     * Returns null without writing anything when there are fewer unspent fruits than seedPrice;
     * with seedPrice 3 and 2 fruits the result is null. Otherwise the new plant has a null
     * plantTime, so it shows up in seedResults.
     */
    fun purchaseSeed(type:Int):PlantModel?{
        val plant = PlantManager.plants[type]
        if (fruitResults.size < plant.seedPrice){
            return null
        }
        var plantModel:PlantModel? = null
        MainRealm.realm.executeTransaction {
            plantModel = MainRealm.realm.createObject(PlantModel::class.java)
            plantModel?.purchaseTime = Date()
            plantModel?.type = type
            plantModel?.purchaseTime = Date()
            // Each unit of the seed price spends one unspent fruit
            for (i in 1..plant.seedPrice) {
                fruitResults.first().spendTime = Date()
            }
        }
        return plantModel
    }
    /**
     * A negative garden or location is ignored without any signal; setting plantTime takes the
     * seed out of seedResults.
     */
    fun plantSeed(seed:PlantModel,garden:Int,location:Int){
        if (garden < 0 || location < 0)
            return
        MainRealm.realm.executeTransaction {
            seed.garden = garden
            seed.location = location
            seed.plantTime = Date()
            MainRealm.realm.copyToRealm(seed)
        }
    }
    /**
     * After deletion, the passed object can no longer be used.
     */
    fun removePlant(plantModel: PlantModel){
        MainRealm.realm.executeTransaction {
            plantModel.deleteFromRealm()
        }
    }
    /**
     * Does nothing when no sunshine is unspent. Each call adds one growth and spends one sunshine.
     * Once growth reaches growthVolume, every call adds fruitVolume fruits. With growthVolume 2
     * and fruitVolume 3, the first call gives growth 1 and no fruit, the second gives three
     * fruits, and the third gives three more.
     */
    fun addSunshine(plantModel: PlantModel){
        if (sunshineResults.isEmpty())
            return
        val plant = PlantManager.plants[plantModel.type]
        MainRealm.realm.executeTransaction {
            plantModel.growth++
            if (plantModel.growth >= plant.growthVolume)
                repeat(plant.fruitVolume){
                    // Fruit is built unmanaged and then copied in; its null spendTime means it
                    // counts as unspent fruit.
                    val model = FruitModel()
                    model.type = 0
                    model.gainTime = Date()
                    MainRealm.realm.copyToRealm(model)
                }
            sunshineResults.first().spendTime = Date()
        }
    }
    /**
     * Same steps as addSunshine, but it spends one water instead.
     */
    fun addWater(plantModel: PlantModel){
        if (waterResults.isEmpty())
            return
        val plant = PlantManager.plants[plantModel.type]
        MainRealm.realm.executeTransaction {
            plantModel.growth++
            if (plantModel.growth >= plant.growthVolume)
                repeat(plant.fruitVolume){
                    val model = FruitModel()
                    model.type = 0
                    model.gainTime = Date()
                    MainRealm.realm.copyToRealm(model)
                }
            waterResults.first().spendTime = Date()
        }
    }
}
