/*
 * Extension properties that fetch the main screen's views from any Activity by id: a list, three
 * colored cards, an avatar and three texts. Each getter calls findViewById on every read, so
 * nothing is cached between reads.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.braroto.tovinapp.R
import com.braroto.tovinapp.view.ColorCardView
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The record-data file declares a property of the same name in another package, so the import
 * decides which one a caller gets.
 */
val Activity.recyclerView: RecyclerView
    get() = findViewById<RecyclerView>(R.id.recyclerView)

val Activity.cardViewSunshine: ColorCardView
    get() = findViewById<ColorCardView>(R.id.cardViewSunshine)

val Activity.cardViewWater: ColorCardView
    get() = findViewById<ColorCardView>(R.id.cardViewWater)

val Activity.cardViewSeed: ColorCardView
    get() = findViewById<ColorCardView>(R.id.cardViewSeed)

val Activity.imageAvatar: CircleImageView
    get() = findViewById<CircleImageView>(R.id.imageAvatar)

val Activity.textSunshine: TextView
    get() = findViewById<TextView>(R.id.textSunshine)

val Activity.textWater: TextView
    get() = findViewById<TextView>(R.id.textWater)

val Activity.textFruit: TextView
    get() = findViewById<TextView>(R.id.textFruit)
