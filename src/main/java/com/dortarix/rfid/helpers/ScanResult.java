package com.dortarix.rfid.helpers;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Container for a scan result. A scan result can contain an id and/or
 * an idBytes field (pure bytes).
 */
public final class ScanResult {

    /**
     * Not checked here; it may be null when only idBytes is set.
     */
    public final String id;

    /**
     * The array passed in is kept as is; this class makes no copy.
     */
    public final byte[] idBytes;

    @NonNull
    public final String type;

    public final int typeId;

    @Nullable
    public final Bundle extras;

    public ScanResult(String id, byte[] idBytes, @NonNull String type, int typeId, @Nullable Bundle extras) {
        this.id = id;
        this.idBytes = idBytes;
        this.type = type;
        this.typeId = typeId;
        this.extras = extras;
    }

    @NonNull
    @Override
    public String toString() {
        // idBytes and typeId are left out of the text.
        return "ScanResult(id='" + this.id + "', type='" + type + "', extras=" + extras +")";
    }
}
