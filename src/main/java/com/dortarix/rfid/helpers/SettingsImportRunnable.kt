/*
 * Applies an imported settings map and is meant to run off the UI thread. It first forwards any
 * "module" entry to the service, then writes every entry to SharedPreferences, reapplies settings
 * on a connected module, and finally returns to the UI thread to close the progress dialog and
 * confirm the import.
 */
package com.dortarix.rfid.helpers

import android.app.ProgressDialog
import android.content.SharedPreferences
import android.widget.Toast
import com.dortarix.rfid.settings.RootPreferenceFragment
import java.util.HashMap

class SettingsImportRunnable(
    private val map: HashMap<String, Any?>,
    private val fragment: RootPreferenceFragment,
    private val preferences: SharedPreferences,
    private val dialog: ProgressDialog
) : Runnable {
    override fun run() {
        if (map.containsKey("module")) {
            // toString turns a null module value into the text "null".
            fragment.mService!!.service.setModule(map["module"].toString())
        }
        val editShared = preferences.edit()
        for ((key, value) in map.entries) {
            // Booleans and Ints get typed puts; every other value is stored as a String, so it
            // must be one.
            when (value) {
                is Boolean -> {
                    editShared.putBoolean(key, value)
                }
                is Int -> {
                    editShared.putInt(key, value)
                }
                else -> {
                    editShared.putString(key, value as String)
                }
            }
        }
        // commit writes synchronously, which this background runnable can afford, so the write is
        // complete before applySettings runs.
        editShared.commit()

        if (fragment.mService!!.service.rfidModule != null && fragment.mService!!.service.rfidModule!!.isConnected()) {
            fragment.mService!!.service.rfidModule!!.applySettings()
        }

        // The dialog and the Toast must be handled on the UI thread, so the runnable switches back
        // to it here.
        fragment.requireActivity().runOnUiThread {
            dialog.dismiss()
            Toast.makeText(
                fragment.requireContext(),
                "Settings imported successfully",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
