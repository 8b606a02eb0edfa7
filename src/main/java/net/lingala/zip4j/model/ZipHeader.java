/*
 * Base class that keeps one untyped signature object and reads it in two ways. The accessors cast
 * it to zzhd and return its fields, some after passing them to zzhd.zza or zzhd.zza$1. isRtl
 * instead casts it to a text-direction algorithm. Which reading fits depends on the constructor
 * used, and the no-argument constructor leaves the field null, which isRtl treats as having no
 * algorithm. Subclasses supply defaultIsRtl.
 */
package net.lingala.zip4j.model;

import android.content.Context;

import androidx.core.text.TextDirectionHeuristicsCompat$FirstStrong;
import androidx.core.text.TextDirectionHeuristicsCompat$TextDirectionAlgorithm;
import androidx.room.Room;

import com.google.android.gms.common.util.Clock;
import com.google.android.gms.internal.measurement.zzcg;
import com.google.android.gms.measurement.internal.zzag;
import com.google.android.gms.measurement.internal.zzfo;
import com.google.android.gms.measurement.internal.zzfp;
import com.google.android.gms.measurement.internal.zzgb;
import com.google.android.gms.measurement.internal.zzgw;
import com.google.android.gms.measurement.internal.zzhd;
import com.google.android.gms.measurement.internal.zzid;
import com.google.android.gms.measurement.internal.zzng;

public abstract class ZipHeader implements zzid {
    /**
     * Shared by every accessor and by isRtl, and holds the zzhd passed in, the FirstStrong passed
     * in, or null.
     */
    public Object signature;

    public ZipHeader(zzhd signature) {
        Room.checkNotNull(signature);
        this.signature = signature;
    }

    public ZipHeader() {
    }

    public ZipHeader(TextDirectionHeuristicsCompat$FirstStrong signature) {
        this.signature = signature;
    }

    /**
     * Answer used when no algorithm is stored, or when the algorithm's result is neither 0 nor 1.
     */
    public abstract boolean defaultIsRtl();

    public void zzt() {
        zzgw component = ((zzhd) this.signature).zzl;
        zzhd.zza$1(component);
        component.zzt();
    }

    @Override // com.google.android.gms.measurement.internal.zzid
    public final Context zza() {
        return ((zzhd) this.signature).zzc;
    }

    @Override // com.google.android.gms.measurement.internal.zzid
    public final Clock zzb() {
        return ((zzhd) this.signature).zzp;
    }

    @Override // com.google.android.gms.measurement.internal.zzid
    public final zzcg zzd() {
        return ((zzhd) this.signature).zzh;
    }

    public final zzag zze() {
        return ((zzhd) this.signature).zzi;
    }

    public final zzfo zzi() {
        return ((zzhd) this.signature).zzo;
    }

    @Override // com.google.android.gms.measurement.internal.zzid
    public final zzfp zzj() {
        // The component goes through zzhd.zza$1 before it is returned, the same step zzt takes,
        // while zzk and zzq use zzhd.zza instead.
        zzfp component = ((zzhd) this.signature).zzk;
        zzhd.zza$1(component);
        return component;
    }

    public final zzgb zzk() {
        zzgb component = ((zzhd) this.signature).zzj;
        zzhd.zza(component);
        return component;
    }

    @Override // com.google.android.gms.measurement.internal.zzid
    public final zzgw zzl() {
        zzgw component = ((zzhd) this.signature).zzl;
        zzhd.zza$1(component);
        return component;
    }

    public final zzng zzq() {
        zzng component = ((zzhd) this.signature).zzn;
        zzhd.zza(component);
        return component;
    }

    public final boolean isRtl(CharSequence charSequence, int i) {
        // The index must lie in 0..length. For example, a 5-character text accepts i from 0 to 5
        // and rejects 6, because 5 - 6 < 0.
        if (charSequence == null || i < 0 || charSequence.length() - i < 0) {
            throw new IllegalArgumentException();
        } else if (((TextDirectionHeuristicsCompat$TextDirectionAlgorithm) this.signature) == null) {
            return defaultIsRtl();
        } else {
            // Result 0 yields right-to-left and 1 yields left-to-right, while any other value,
            // such as 2, defers to defaultIsRtl.
            int checkRtl = ((TextDirectionHeuristicsCompat$TextDirectionAlgorithm) this.signature).checkRtl(charSequence, i);
            if (checkRtl == 0) {
                return true;
            }
            if (checkRtl != 1) {
                return defaultIsRtl();
            }
            return false;
        }
    }
}
