/*
 * Subclasses CardView without adding behavior; the three forwarding constructors let it be
 * inflated from XML, styled or not.
 */
package com.braroto.tovinapp.view

import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet

class ColorCardView : CardView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
