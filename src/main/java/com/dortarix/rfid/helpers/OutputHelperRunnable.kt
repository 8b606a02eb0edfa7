/*
 * Gathers several small UI and output callbacks into one Runnable so they can be posted to other
 * threads. The constructor takes two untyped arguments and an integer that picks the branch to
 * run. Each branch casts first and second to the types it expects, so callers must pair an id with
 * matching argument types or the cast throws ClassCastException. Ids 0 and 7 to 11 have their own
 * branches, and every other id reaches the preference-summary branch.
 */
package com.dortarix.rfid.helpers

import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.dortarix.rfid.ScanActivity
import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.settings.RootPreferenceFragment

/**
 * Runnable shared by several small callbacks; [classId] selects which one runs.
 */
class OutputHelperRunnable(
    private val first: Any?,
    private val classId: Int,
    private val second: Any?
) : Runnable
{
    override fun run() {
        when (this.classId) {
            0 -> {
                val helper = this.first as OutputHelper
                val data = this.second as String
                // If this runs on the main looper, handleResultWithKeyEvents starts its own
                // thread.
                helper.handleResultWithKeyEvents(data)
            }

            7 -> {
                val activity = this.first as ScanActivity
                val intent = this.second as Intent?
                activity.progressBar.visibility = View.INVISIBLE
                // The status text and the scan result both come from the intent's "string" extra;
                // a null intent gives null for each.
                activity.textStatus.text = intent?.getStringExtra("string")
                // The result is set before finish, so it is in place when the activity closes.
                activity.setScanResult(-1, intent?.getStringExtra("string"), true)
                activity.finish()
            }

            8 -> {
                val service = this.first as RfidService
                val message = this.second as String
                Toast.makeText(service, message, Toast.LENGTH_SHORT).show()
            }

            9 -> {
                val service = this.first as RfidService
                val result = this.second as ScanResult
                // Example: a result with id 1234 and type X shows "1234" on one line and "(Type:
                // X)" beneath it.
                Toast.makeText(service, "${result.id}\n(Type: ${result.type})", Toast.LENGTH_SHORT).show()
            }

            10 -> {
                val dialog = this.first as ProgressDialog
                val fragment = this.second as RootPreferenceFragment
                dialog.dismiss()
                Toast.makeText(fragment.requireContext(), "Settings imported successfully", Toast.LENGTH_SHORT).show()
            }

            11 -> {
                val fragment = this.first as RootPreferenceFragment
                val e = this.second as Exception
                AlertDialog.Builder(fragment.requireContext())
                    .setTitle("Error")
                    .setMessage(e.message ?: "Unknown error")
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            }

            else -> {
                // Any classId not matched above ends up here; a null result shows as "null"
                // through toString.
                val fragment = this.first as RootPreferenceFragment
                val result = this.second as ScanResult?
                fragment.findPreference<Preference>("start_scan")?.summary = result.toString()
            }
        }
    }
}
