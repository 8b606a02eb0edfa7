/*
 * A sixteen-character table held as a char array; the abstract class declares nothing else.
 */
package com.dortarix.rfid.helpers;

public abstract class IdTronicFdxDecoder {
    public static final char[] REVERSE_HEX_ARRAY = "084C2A6E195D3B7F".toCharArray();
}
