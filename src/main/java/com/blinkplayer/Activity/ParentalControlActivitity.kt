/*
 * Launcher activity that only hosts the VOD category fragment full-screen.
 */
package com.blinkplayer.Activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.vod.category.VodCategoryFragment

/** The launcher screen: hosts the parental-control list of VOD categories. */
class ParentalControlActivitity : AppCompatActivity(), VodCategoryFragment.OnFragmentInteractionListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself. Adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, VodCategoryFragment()).commit()
        }
    }
}
