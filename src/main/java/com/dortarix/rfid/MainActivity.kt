/*
 * Puts the settings fragment in place as the whole content of the launcher screen.
 */
package com.dortarix.rfid

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dortarix.rfid.settings.RootPreferenceFragment

/** The launcher activity: shows the settings. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresh starts only; after recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, RootPreferenceFragment()).commit()
        }
    }
}
