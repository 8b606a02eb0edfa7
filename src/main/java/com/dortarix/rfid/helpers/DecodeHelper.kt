package com.dortarix.rfid.helpers

import android.content.SharedPreferences

private const val HEXES = "0123456789ABCDEF"

fun ByteArray.toHex(): String {
    val result = StringBuilder(size * 2)

    for (byte in this) {
        // Masking strips sign extension: byte 0xAB yields "AB", never a negative index.
        result.append(HEXES[(byte.toInt() and 0xF0).shr(4)])
        result.append(HEXES[byte.toInt() and 0x0F])
    }

    return result.toString()
}

fun Byte.toHex(): String {
    val result = StringBuilder(2)

    result.append(HEXES[(toInt() and 0xF0).shr(4)])
        .append(HEXES[toInt() and 0x0F])


    return result.toString()
}

fun SharedPreferences.getNString(key:String, defValue: String) : String {
    // getString is nullable in Kotlin; fall back to defValue for a non-null result.
    return getString(key,defValue) ?: defValue
}

// Text of a separator or terminator name; "dash" is the default separator, an unknown name gives none
fun String.getTerminator(): String {
    return when (this) {
        "dash" -> "-"
        "space" -> " "
        "tab" -> "\t"
        "newline" -> "\n"
        "crlf" -> "\r\n"
        else -> ""
    }
}

// Mask with only the bit at this position (taken modulo 32) set
fun Int.typemask() : Int {
    return 0x1.shl(this and 31)
}
