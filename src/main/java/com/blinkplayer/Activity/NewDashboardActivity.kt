package com.blinkplayer.Activity

import androidx.appcompat.app.AppCompatActivity

/** The home screen, shown with its title. */
class NewDashboardActivity : AppCompatActivity()
