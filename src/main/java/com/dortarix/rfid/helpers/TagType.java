/*
 * Maps integer tag-type codes to display names in one SparseArray, filled once in a static
 * initializer. Codes 0x40–0x53 are low-frequency tags and 0x80–0x87 are NFC tags. Looking up a
 * code not listed here returns null from SparseArray.get.
 */
package com.dortarix.rfid.helpers;

import android.util.SparseArray;

/**
 * Container of tag types
 */
public abstract class TagType {

    /**
     * Public and mutable: any code can add or replace entries after class initialization.
     */
    public static final SparseArray<String> namedMap = new SparseArray<>();

    static {
        // LF Tags
        namedMap.put(0x40, "EM4x02/CASI-RUSCO");
        namedMap.put(0x41, "HITAG 1/HITAG S");
        namedMap.put(0x42, "HITAG 2");
        namedMap.put(0x43, "EM4x50");
        namedMap.put(0x44, "T55x7");
        namedMap.put(0x45, "ISO FDX-B");
        namedMap.put(0x46, "EM4026");
        namedMap.put(0x47, "HITAGU");
        namedMap.put(0x48, "EM4305");
        namedMap.put(0x49, "HID Prox");
        namedMap.put(0x4A, "ISO HDX/TIRIS");
        namedMap.put(0x4B, "Cotag");
        namedMap.put(0x4C, "ioProx");
        namedMap.put(0x4D, "Indala");
        namedMap.put(0x4E, "NexWatch");
        namedMap.put(0x4F, "AWID");
        namedMap.put(0x50, "G-Prox");
        namedMap.put(0x51, "Pyramid");
        namedMap.put(0x52, "Keri");
        namedMap.put(0x53, "DEISTER");

        // NFC Tags
        namedMap.put(0x80, "ISO14443A/MIFARE");
        namedMap.put(0x81, "ISO14443B");
        namedMap.put(0x82, "ISO15693");
        namedMap.put(0x83, "LEGIC");
        namedMap.put(0x84, "HID iCLASS");
        namedMap.put(0x85, "FeliCa");
        namedMap.put(0x86, "SRX");
        namedMap.put(0x87, "NFC Peer-to-Peer");
    }
    
}
