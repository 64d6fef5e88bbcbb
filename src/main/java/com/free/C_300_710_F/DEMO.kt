package com.free.C_300_710_F

import androidx.appcompat.app.AppCompatActivity

/**
 * This is the DEMO screen, which MAIN's btnDM opens directly.
 * Its title, from the manifest, is its name.
 */
class DEMO : AppCompatActivity()
