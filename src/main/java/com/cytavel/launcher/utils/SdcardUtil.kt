/*
 * Lists storage mount points by running the shell mount command and scanning its output line by
 * line. Lines naming system or internal areas are skipped. The remaining lines are matched against
 * FAT, FUSE and vold block-device patterns, and a path field from each match goes into a set. When
 * the scan ends by exception with nothing found, paths from UsbFileManager.getUsbName are used
 * instead.
 */
package com.cytavel.launcher.utils

import android.content.Context
import android.util.Log

import com.cytavel.launcher.file.UsbFileManager

import java.io.BufferedReader
import java.io.InputStreamReader

object SdcardUtil {

    /**
     * Both the method monitor and the class-object lock are held, so concurrent calls run one at a
     * time, and each call builds its own fresh set.
     */
    @Synchronized
    fun getAllSDPath(context: Context?): HashSet<String> {
        val sdcardSet = HashSet<String>()
        synchronized(SdcardUtil::class.java) {
            var process: Process? = null
            var bufferedReader: BufferedReader? = null
            try {
                var usbDevice: String? = null
                val runtime = Runtime.getRuntime()
                process = runtime.exec("mount")
                bufferedReader =
                    BufferedReader(InputStreamReader(process.inputStream))

                // Fields are split on a single space, so params[1] is the second field of a mount
                // line. For example, "/mnt/usb" is the second field in "/dev/block/sda1 /mnt/usb
                // vfat rw".
                val regex = " "
                var params: List<String>

                // readLine() returning null at the end of the output throws and ends the loop
                var oneLine: String
                while (bufferedReader.readLine().also { oneLine = it } != null) {
                    // A line containing any of these substrings is dropped before the type checks,
                    // so a FAT mount whose path contains "media" is never collected.
                    if (oneLine.contains("secure")) continue
                    if (oneLine.contains("asec")) continue
                    if (oneLine.contains("legacy")) continue
                    if (oneLine.contains("shell")) continue
                    if (oneLine.contains("private")) continue
                    if (oneLine.contains("obb")) continue
                    if (oneLine.contains("media")) continue
                    if (oneLine.contains("smb")) continue
                    if (oneLine.contains("Boot0loader")) continue
                    if (oneLine.contains("Reserve")) continue
                    if (oneLine.contains("runtime")) continue
                    if (oneLine.contains("bootloader")) continue
                    if (oneLine.contains("storage/emulated")) continue

                    // This also matches "vfat". The second field is kept only if it contains a
                    // slash, so "/dev/block/sda1 /mnt/usb vfat rw" yields "/mnt/usb".
                    if (oneLine.contains("fat")) {
                        params = Regex(regex).split(oneLine)
                        if (params.size > 1) {
                            usbDevice = params[1]
                            if (usbDevice.contains("/")) {
                                Log.d("ABC", "发现USB设备------------------>>1>$usbDevice")
                                sdcardSet.add(usbDevice)
                                continue
                            }
                        }
                        continue
                    }


                    if (oneLine.contains("/dev/fuse")) {
                        if (oneLine.contains("/storage/") && !oneLine.contains("/storage/emulated")) {
                            params = Regex(regex).split(oneLine)
                            if (params.size > 1) {
                                // Every field mentioning storage is added, so one line can
                                // contribute several entries.
                                for (usbDevice2 in params) {
                                    if (usbDevice2.contains("storage")) {
                                        sdcardSet.add(usbDevice2)
                                        Log.d("ABC", "发现USB设备------------------>>2>$usbDevice2")
                                    }
                                }
                            }
                        }
                        continue
                    }
                    // Vold block devices take the second field without the slash check used for
                    // FAT lines.
                    if (oneLine.contains("/dev/block/vold")) {
                        if (!oneLine.contains("/storage/emulated")) {
                            val usbDevices = oneLine.split(Regex(regex)).toTypedArray()
                            if (usbDevices.size > 1) {
                                val usbDeviceTh = usbDevices[1]
                                Log.d("ABC", "发现USB设备------------------>>3>$usbDeviceTh")
                                sdcardSet.add(usbDeviceTh)
                            }
                        }
                        continue
                    }
                }
            } catch (ignored: Exception) {
                // The end of the output also lands here, so the fallback runs whenever the scan
                // found no path and a context was given. If paths were found, the exception is
                // simply dropped.
                if (sdcardSet.size <= 0 && context != null) {
                    val setList = UsbFileManager.getUsbName(context)
                    Log.d("ABC", "setList = $setList")
                    if (setList != null) {
                        sdcardSet.addAll(setList)
                    }
                }
            } finally {
                // Closing is wrapped so that a failed close cannot skip destroying the mount
                // process.
                runCatching { bufferedReader?.close() }
                process?.destroy()
            }
        }
        // Being a set, a path reported by several lines appears once, and the result may be empty.
        return sdcardSet
    }
}
