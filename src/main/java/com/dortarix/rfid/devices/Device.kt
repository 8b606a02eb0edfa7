package com.dortarix.rfid.devices

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import com.google.android.gms.common.internal.zzag
import com.google.android.gms.common.util.DefaultClock
import com.google.android.gms.measurement.internal.zzes
import com.google.android.gms.measurement.internal.zzfp
import com.google.android.gms.measurement.internal.zzgb
import com.google.android.gms.measurement.internal.zzgw
import com.google.android.gms.measurement.internal.zzhd
import com.google.android.gms.measurement.internal.zzid
import com.google.android.gms.measurement.internal.zzng
import java.util.LinkedHashMap

/**
 * The accessor methods below work only when context holds a zzhd; an instance built from a Context
 * or with no argument throws ClassCastException from them.
 */
abstract class Device : zzid {
    @JvmField
    val context: Any

    constructor(context: Context) {
        this.context = context
    }

    constructor(context: zzhd) {
        zzag.checkNotNull(context)
        this.context = context
    }

    constructor() {
        // The map keeps context non-null, but it is not a zzhd, so the accessors fail on it as
        // well.
        context = LinkedHashMap<Any, Any>()
    }

    abstract fun setPower(on: Boolean)

    open fun handleResultWithInputConnection(
        context: Context,
        displayValue: String?,
        outputAppend: String
    ) {
        val intent = Intent()
        intent.action = "com.dortarix.scanner.INPUT"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("content", displayValue)
        // Only these four suffixes add a simulated key; any other value, the empty string
        // included, sends just the content. Both newline forms map to a single Enter key.
        when (outputAppend) {
            " " -> {
                intent.putExtra("simulate_keyboard", true)
                intent.putExtra("keycode", KeyEvent.KEYCODE_SPACE)
            }

            "\t" -> {
                intent.putExtra("simulate_keyboard", true)
                intent.putExtra("keycode", KeyEvent.KEYCODE_TAB)
            }

            "\n" -> {
                intent.putExtra("simulate_keyboard", true)
                intent.putExtra("keycode", KeyEvent.KEYCODE_ENTER)
            }

            "\r\n" -> {
                intent.putExtra("simulate_keyboard", true)
                intent.putExtra("keycode", KeyEvent.KEYCODE_ENTER)
            }
        }
        context.sendBroadcast(intent)
    }

    // Accessors delegating to the measurement host held in context
    override fun zza(): Context {
        // Requires the zzhd constructor; the cast is not checked beforehand.
        return (context as zzhd).zzc
    }

    override fun zzb(): DefaultClock {
        return (context as zzhd).zzp
    }

    override fun zzd(): zzes {
        return (context as zzhd).zzh
    }

    override fun zzj(): zzfp {
        val instance = (context as zzhd).zzk
        zzhd.zza(instance)
        return instance
    }

    fun zzk(): zzgb {
        val instance = (context as zzhd).zzj
        zzhd.zza(instance as Device)
        return instance
    }

    override fun zzl(): zzgw {
        val instance = (context as zzhd).zzl
        zzhd.zza(instance)
        return instance
    }

    fun zzq(): zzng {
        val instance = (context as zzhd).zzn
        zzhd.zza(instance as Device)
        return instance
    }

    fun zzt() {
        val instance = (context as zzhd).zzl
        zzhd.zza(instance)
        instance.zzt()
    }
}
