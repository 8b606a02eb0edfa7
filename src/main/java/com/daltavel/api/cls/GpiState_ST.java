/*
 * Acts as both IVersions and VersionPolicy, so one instance can pass itself to its own
 * selectModule. zza and zzb hand version lookups straight to DynamiteModule. classId chooses how
 * provideSummary formats a ListPreference entry. The other methods are standalone helpers: they
 * read signing signatures, build a two-point Path and rewrap Firebase components.
 */
package com.daltavel.api.cls;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Path;
import android.text.TextUtils;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.SummaryProvider;

import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy;
import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy.IVersions;
import com.google.android.material.internal.ViewUtils.RelativePadding;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.tracing.ComponentMonitor$$ExternalSyntheticLambda0;
import com.dortarix.rfid.R;

import java.util.ArrayList;
import java.util.List;

public class GpiState_ST implements SummaryProvider, IVersions, VersionPolicy {
    public final int classId;
    public static GpiState_ST DEFAULT = null;
    public static GpiState_ST sSimpleSummaryProvider = null;

    public GpiState_ST(int i) {
        this.classId = i;
    }

    /**
     * The second version is queried with false when a first version exists and with true when it
     * is 0. bottom is then 0 when both are 0, -1 when the first is at least the second, and 1
     * otherwise; e.g. 3 and 7 give 1.
     */
    @Override
    public RelativePadding selectModule(Context context, String str, IVersions iVersions) {
        int remoteVersion;
        RelativePadding relativePadding = new RelativePadding();
        int localVersion = iVersions.zza(context, str);
        relativePadding.start = localVersion;
        if (localVersion != 0) {
            remoteVersion = iVersions.zzb(context, str, false);
            relativePadding.end = remoteVersion;
        } else {
            remoteVersion = iVersions.zzb(context, str, true);
            relativePadding.end = remoteVersion;
        }
        int start = relativePadding.start;
        if (start == 0 && remoteVersion == 0) {
            relativePadding.bottom = 0;
        } else {
            if (start >= remoteVersion) {
                relativePadding.bottom = -1;
            } else {
                relativePadding.bottom = 1;
            }
        }
        return relativePadding;
    }

    @Override
    public int zza(Context context, String str) {
        return DynamiteModule.getLocalVersion(context, str);
    }

    @Override
    public int zzb(Context context, String str, boolean z) {
        return DynamiteModule.zza(context, str, z);
    }

    /**
     * 64 is the value of PackageManager.GET_SIGNATURES; a package that is not installed throws
     * NameNotFoundException.
     */
    public Signature[] getSigningSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(str, 64).signatures;
    }

    /**
     * Builds an open path holding one straight segment from (f, f2) to (f3, f4).
     */
    public static Path getPath(float f, float f2, float f3, float f4) {
        Path path = new Path();
        path.moveTo(f, f2);
        path.lineTo(f3, f4);
        return path;
    }

    // SummaryProvider

    @Override // androidx.preference.Preference.SummaryProvider
    public CharSequence provideSummary(Preference preference) {
        // Both branches cast without checking, so a preference other than ListPreference throws
        // ClassCastException; 11 uses the not_set resource, others use fixed English text.
        switch (this.classId) {
            case 11:
                       ListPreference listPreference = (ListPreference) preference;
                       if (TextUtils.isEmpty(listPreference.getEntry())) {
                           return listPreference.getContext().getString(R.string.not_set);
                       }
                       return listPreference.getEntry();
            default:
                    ListPreference listPreference2 = (ListPreference) preference;
                    if (TextUtils.isEmpty(listPreference2.getEntry())) {
                        return "Not set";
                    }
                    return "Current value: " + listPreference2.getEntry();
        }
        
    }

    /**
     * Named components are rebuilt with a factory lambda built from the name and the original
     * component, with every other field copied; unnamed ones pass through, and list order is kept.
     */
    public List processRegistrar(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        for (Component<?> next : componentRegistrar.getComponents()) {
            String str = next.name;
            if (str != null) {
                ComponentMonitor$$ExternalSyntheticLambda0 factory =
                        new ComponentMonitor$$ExternalSyntheticLambda0(str, next, 0);
                next = new Component(str, next.providedInterfaces, next.dependencies, next.instantiation,
                        next.type, factory, next.publishedEvents);
            }
            arrayList.add(next);
        }
        return arrayList;
    }
}
