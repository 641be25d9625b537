package com.blinkplayer.view.activity

import androidx.appcompat.app.AppCompatActivity

/** The settings screen, shown with its title. */
class SettingsActivity : AppCompatActivity()
