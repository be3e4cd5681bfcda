/*
 * Shows the FAQ screen by inflating its layout; the activity holds no state or other logic.
 */
package com.braroto.tovinapp.ui

import android.app.Activity
import android.os.Bundle
import com.braroto.tovinapp.R

class FAQActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
    }
}
