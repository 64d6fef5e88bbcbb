package com.free.C_300_710_F

import androidx.appcompat.app.AppCompatActivity

/**
 * This is the RANDOM screen, which MAIN opens after OK in its Reward Contents dialog.
 * Its title, from the manifest, is its name.
 */
class RANDOM : AppCompatActivity()
