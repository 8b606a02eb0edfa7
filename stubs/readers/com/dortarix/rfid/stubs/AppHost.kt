/*
 * The host's part, which Robolectric plays here: it creates RfidService and hands its binder to
 * bindService, starts the launcher activity and runs the main looper while the app works.
 */
package com.dortarix.rfid.stubs

import android.content.ComponentName
import android.os.Looper
import androidx.preference.ListPreference
import com.dortarix.rfid.MainActivity
import com.dortarix.rfid.services.RfidService
import com.dortarix.rfid.settings.RootPreferenceFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object AppHost {
    /** Creates RfidService and makes bindService hand out its binder. */
    fun bindService(): RfidService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(RfidService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RfidService::class.java), service.onBind(null))
        return service
    }

    /** Starts the launcher activity and returns its settings screen, bound to the service. */
    fun openSettings(): Pair<ActivityController<MainActivity>, RootPreferenceFragment> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val fragment = controller.get().supportFragmentManager.fragments.single() as RootPreferenceFragment
        return controller to fragment
    }

    /** Chooses a module as the user does, in the module list. */
    fun chooseModule(fragment: RootPreferenceFragment, module: String) {
        val preference = fragment.findPreference<ListPreference>("module")!!
        if (preference.callChangeListener(module)) preference.value = module
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
