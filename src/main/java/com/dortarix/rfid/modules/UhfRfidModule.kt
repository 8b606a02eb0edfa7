/*
 * Runs a background thread that polls the module's UHF manager for a single tag read. It picks the
 * source from the manager's inventoryModel: either the shared Alstr list, guarded by lockobj, or
 * the reader's asynchronous tag buffer. Each read becomes three strings (embedded data, EPC,
 * RSSI), and the EPC can be reduced to printable ASCII when the uhf_to_ascii preference is set.
 * The first usable read goes to the module's scanResultListener as a "UHF" ScanResult, and the
 * thread then stops; until that happens it loops without sleeping.
 */
package com.dortarix.rfid.modules

import android.os.Bundle
import android.util.Log
import com.dortarix.rfid.helpers.ScanResult
import com.daltavel.api.cls.Reader
import timber.log.Timber

class UhfRfidModule() {

    class GetTagThread(module: UhfRfidModule) : Thread() {
        @JvmField
        var isRunning: Boolean = true
        private val module: UhfRfidModule = module

        override fun run() {
            while (isRunning) {
                // The manager is re-read on every pass, and a null manager throws here.
                val uhfManager = module.uhfManager!!
                val inventoryModel = uhfManager.inventoryModel
                val EPCList: Array<String?>?

                if (inventoryModel < 3) {
                    // In this mode every buffered entry is drained under the lock. Each entry is a
                    // comma-separated string whose first three fields fill one triple, so two
                    // entries give a six-slot array, but only the first triple is used below.
                    uhfManager.lockobj.lock()
                    EPCList = if (uhfManager.Alstr.size > 0) {
                        val saveList = arrayOfNulls<String>(3 * uhfManager.Alstr.size)
                        var j = 0
                        for (i in 0 until uhfManager.Alstr.size) {
                            val EPCTemp = uhfManager.Alstr[i].split(",".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()
                            saveList[j + 0] = EPCTemp[0]
                            saveList[j + 1] = EPCTemp[1]
                            saveList[j + 2] = EPCTemp[2]
                            j += 3
                        }
                        // Clearing before unlock keeps the copied entries from being read again on
                        // a later pass.
                        uhfManager.Alstr.clear()
                        saveList
                    } else {
                        null
                    }
                    uhfManager.lockobj.unlock()
                } else if (inventoryModel == 5) {
                    val totalCount = IntArray(1)
                    // AsyncGetTagCount writes the buffered tag count into the one-element array.
                    uhfManager.slreader.AsyncGetTagCount(totalCount)
                    EPCList = if (totalCount[0] > 0) {
                        Log.e("TAG", "readTagFromBuffer: " + totalCount[0])
                        val aGntagInfo = Reader.TAGINFO()
                        // Only a return value of 1 counts as a read; any other value leaves this
                        // pass empty. The slot order matches the list modes: embedded data, EPC,
                        // RSSI.
                        if (uhfManager.slreader.AsyncGetNextTag(aGntagInfo) == 1) {
                            val saveList = arrayOfNulls<String>(3)
                            saveList[1] = Reader.bytes_Hexstr(aGntagInfo.EpcId)
                            saveList[0] = Reader.bytes_Hexstr(aGntagInfo.EmbededData)
                            saveList[2] = aGntagInfo.RSSI.toString()
                            if (saveList[1]?.length == 256) {
                                saveList[1] = saveList[1]?.substring(0, 24)
                            }
                            saveList
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else if (inventoryModel == 4 || inventoryModel == 3) {
                    uhfManager.lockobj.lock()
                    // Here only the oldest entry is taken and removed, so the rest wait for later
                    // passes. The array is sized for every entry, but only its first three slots
                    // are filled.
                    EPCList = if (uhfManager.Alstr.size > 0) {
                        Log.e("TAG", "readTagFromBuffer: " + uhfManager.Alstr)
                        val saveList = arrayOfNulls<String>(3 * uhfManager.Alstr.size)
                        val EPCTemp = uhfManager.Alstr[0].split(",".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray()
                        saveList[0] = EPCTemp[0]
                        saveList[1] = EPCTemp[1]
                        saveList[2] = EPCTemp[2]
                        uhfManager.Alstr.removeAt(0)
                        saveList
                    } else {
                        null
                    }
                    uhfManager.lockobj.unlock()
                } else {
                    EPCList = null
                }

                // An empty pass goes straight to the next one with no delay.
                if (EPCList == null || EPCList.size < 3) continue
                Timber.tag("UhfRfidModule")
                    .d("readTagFromBuffer returned %d items [%s]",
                        EPCList.size,
                        EPCList.joinToString(","))
                var epc = EPCList[1]
                val rssi = EPCList[2]
                val extras = Bundle()
                extras.putString("rssi", rssi)

                if (module.preferences.getBoolean("uhf_to_ascii", false)) {
                    Timber.tag("UhfRfidModule").d("convert %s to ASCII", epc)
                    var accumulator = ""
                    // decode hex pairs, keeping only printable ASCII characters
                    for (i in 0 until epc!!.length step 2) {
                        val a: Char = epc.get(i)
                        val b: Char = epc.get(i + 1)
                        val hex = StringBuffer("").append(a).append(b).toString()
                        val temp = hex.toInt(16)
                        if (temp in 32..126) {
                            accumulator += ByteArray(1) { temp.toByte() }.toString(Charsets.UTF_8)
                        }
                    }
                    epc = accumulator
                }
                // Clearing the flag and breaking means each run delivers at most one result, so
                // another scan needs a new thread.
                isRunning = false
                // The byte payload is the UTF-8 encoding of the final epc, which is the ASCII form
                // if it was converted.
                module.scanResultListener.onScanResult(ScanResult(epc!!,
                    epc.toByteArray(Charsets.UTF_8),
                    "UHF",
                    0,
                    extras))
                break
            }
        }
    }
}
