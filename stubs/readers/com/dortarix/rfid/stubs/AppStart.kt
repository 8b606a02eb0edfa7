/*
 * The start: the app in Robolectric as its host, against a reader stand-in with a tag in its field.
 * Run by stubs/start.sh; it chooses the module in the settings, clicks "start_scan" and prints
 * what the settings screen then shows.
 */
package com.dortarix.rfid.stubs

import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val defaultTags = mapOf(
        "agrident" to "69:982000123456789",
        "elatec" to "69:1122334455667788",
        "idh600" to "74:0123456789ABCDEF",
        "idtronic" to "64:0102030405"
    )

    @Test
    fun start() {
        val module = System.getProperty("start.module").takeUnless { it.isNullOrEmpty() } ?: "elatec"
        val tag = ReaderStandIn.Tag.parse(System.getProperty("start.tag").takeUnless { it.isNullOrEmpty() } ?: defaultTags.getValue(module))
        ReaderStandIn.forModule(module, tag).start().use {
            AppHost.bindService()
            val (controller, settings) = AppHost.openSettings()
            AppHost.chooseModule(settings, module)
            val scan = settings.findPreference<Preference>("start_scan")!!
            val before = scan.summary
            scan.performClick()
            AppHost.waitFor { scan.summary != before && scan.summary != settings.getString(com.dortarix.rfid.R.string.scanning) }
            val tagTypes = settings.findPreference<MultiSelectListPreference>("tag_types")!!
            println("module:    " + settings.findPreference<ListPreference>("module")!!.entry)
            println("version:   " + settings.findPreference<Preference>("version")!!.summary)
            println("tag types: " + tagTypes.entryValues.indices.joinToString { i ->
                (if (tagTypes.entryValues[i] in tagTypes.values) "[x] " else "[ ] ") + tagTypes.entries[i]
            })
            println("scan:      " + scan.summary)
            controller.pause().stop().destroy()
        }
    }
}
