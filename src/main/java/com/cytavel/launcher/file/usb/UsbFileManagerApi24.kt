/*
 * Builds the list of mounted, non-primary storage volumes from StorageManager. It uses public APIs
 * on Android N and later and reflected hidden methods below N. getMountedVolumeInfo fetches the
 * volumes and drops those reported primary. It turns the rest into MountedStorageVolumeInfo
 * through getId, getBestDescription and getPath, then filters them by path. Reflected Method
 * objects are looked up on first use and cached in instance fields, while the StorageVolume class
 * is resolved once per process. getMountedVolumeInfo turns any Throwable into an empty list, and
 * the helpers turn their own failures into null or false.
 */
package com.cytavel.launcher.file.usb

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import com.elvishew.xlog.XLog
import com.cytavel.lib.util.getMethodOrNull
import com.cytavel.log.Logger
import java.io.File
import java.lang.reflect.Method

class UsbFileManagerApi24: UsbFileManager {
    override fun getMountedVolumeInfo(context: Context): List<MountedStorageVolumeInfo> {
        try {
            log(3) {"-----getMountedVolumeByStorageVolume invoked.----"}
            // as? turns a missing or wrongly typed service into null, which leads to an empty list
            // below.
            val storageManager : StorageManager? = context.applicationContext.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
            if (storageManager == null) {
                log(3) {"getMountedVolumeByStorageVolume -> unbelievable! storage manager is null."}
                return emptyList()
            }

            val volumes : List<StorageVolume>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                storageManager.storageVolumes
            }else { //SDK_INT < Build.VERSION_CODES.N: hidden API via reflection
                if (getVolumeListMethod == null) {
                    // The cached lookup is only retried while the field is still null, that is,
                    // after a failed lookup.
                    getVolumeListMethod = StorageManager::class.java.getMethodOrNull("getVolumeList")
                }
                // If the call returns something other than an array, volumes is null and an empty
                // list is returned.
                getVolumeListMethod?.let { (it.invoke(storageManager) as? Array<StorageVolume>)?.toList() }
            }
            if (volumes.isNullOrEmpty()) {
                log(3) {"getMountedVolumeByStorageVolume -> no storage volume."}
                return emptyList()
            }

            // This stays empty unless external storage is mounted read-write or read-only, and an
            // empty value turns off the path comparison in the last filter. For example, with
            // storage mounted at /storage/emulated/0, a volume at that path is dropped even when
            // it was not reported primary.
            var primaryVolumePath = ""
            val primaryVolumeState : String? = Environment.getExternalStorageState()
            if (Environment.MEDIA_MOUNTED == primaryVolumeState || Environment.MEDIA_MOUNTED_READ_ONLY == primaryVolumeState) {
                primaryVolumePath = Environment.getExternalStorageDirectory().path
            }

            // If isPrimary throws, isPrimaryCompat returns false, so that volume is kept.
            volumes.filter {
                val included = !isPrimaryCompat(it)
                if (!included) {
                    log(3) { "getMountedVolumeByStorageVolume -> [exclude]: StorageVolume(name=${getBestDescription(context, it)},isPrimary=${isPrimaryCompat(it)}) is primary. path=${getPath(it) ?: ""}" }
                }
                included
            }.map {
                // A null path is stored as an empty string to satisfy the non-null path field.
                val info = MountedStorageVolumeInfo(id = getId(it), name = getBestDescription(context, it), path = getPath(it) ?: "")
                log(3) { "getMountedVolumeByStorageVolume -> [include]:$info" }
                info
            }.filter {
                // drop the primary volume, missing paths and blacklisted paths
                (primaryVolumePath.isEmpty() || it.path != primaryVolumePath)
                    && File(it.path).exists()
                    && !UsbFileManager.BLACKLIST.contains(it.path)
            }.apply {
                log(3) {"getMountedVolumeByStorageVolume -> result:$this"}
                log(3) {"-----getMountedVolumeByStorageVolume complete----"}
                // The lambda is inline, so this return leaves getMountedVolumeInfo itself. The
                // final emptyList is reached only after an exception.
                return this
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return emptyList()
    }

    private fun getBestDescription(context: Context, volume: StorageVolume): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Below N, the hidden getUserLabel method is reflected and cached instead.
                volume.getDescription(context.applicationContext)
            } else {
                if (getUserLabelMethod == null) {
                    getUserLabelMethod = storageVolumeClass.getMethodOrNull("getUserLabel")
                }
                getUserLabelMethod?.let { it.invoke(volume) as? String }
            }
        } catch (e: Throwable) {
            // An exception from either branch gives the volume a null name.
            null
        }
    }

    private fun isPrimaryCompat(target: StorageVolume) : Boolean {
        return try {
            target.isPrimary
        } catch (e: Throwable) {
            e.printStackTrace()
            log(6) { "storage volume(=$target) invoke 'isPrimary()' fail.$e" }
            false
        }
    }

    private fun isRemovableCompat(target: StorageVolume) : Boolean {
        return try {
            target.isRemovable
        } catch (e: Throwable) {
            e.printStackTrace()
            log(6) { "storage volume(=$target) invoke 'isRemovable()' fail.$e" }
            false
        }
    }

    private fun getStateCompat(target: StorageVolume) : String? {
        return try {
            target.state
        } catch (e: Throwable) {
            e.printStackTrace()
            log(6) { "storage volume(=$target) invoke 'getState()' fail.$e" }
            null
        }
    }

    private fun getPath(target: StorageVolume) : String? {
        var path : String? = null
        // Unlike the other helpers, this one uses reflection on every SDK level.
        if (getPathMethod == null) {
            getPathMethod = storageVolumeClass.getMethodOrNull("getPath")
        }
        try {
            return (getPathMethod?.invoke(target) as? String)
        } catch (e: Throwable) {
            e.printStackTrace()
            log(3) { "ref getPath method fail. $e"}
        }

        // This is reached only when the invocation throws, and path is still null here.
        return path
    }

    private fun getId(target: StorageVolume) : String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Below N, the hidden getUuid method is reflected and cached like the other
                // methods.
                target.uuid
            }else { //SDK_INT < Build.VERSION_CODES.N: hidden API via reflection
                if (getIdMethodMethod == null) {
                    getIdMethodMethod = storageVolumeClass.getMethodOrNull("getUuid")
                }
                getIdMethodMethod?.let { it.invoke(target) as? String }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            log(5) { "ref getUuid method fail. $e"}
            null
        }
    }

    // logs with the TAG prefix when the priority is enabled
    private inline fun log(priority: Int, message: () -> String) {
        // Because the function is inline and message is only called here, the string is built only
        // for loggable priorities.
        if (Logger.isLoggable(priority)) {
            val msg = message()
            // TAG resolves to the companion constant; a blank tag would log the message without a
            // prefix.
            XLog.log(priority, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
        }
    }

    /**
     * These fields stay null until a lookup succeeds. They are held per instance, so each
     * UsbFileManagerApi24 repeats its own lookups.
     */
    private var getVolumeListMethod : Method? = null
    private var getUserLabelMethod : Method? = null
    private var getPathMethod : Method? = null
    private var getIdMethodMethod : Method? = null

    companion object {
        /**
         * Resolved on first access by Kotlin's default synchronized lazy, so the lookup runs at
         * most once per process.
         */
        private val storageVolumeClass : Class<*> by lazy {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageVolume::class.java
            }else { //SDK_INT < Build.VERSION_CODES.N: look the class up by name
                Class.forName("android.os.storage.StorageVolume")
            }
        }
        private const val TAG = "UsbVolumeLoaderApi24"
    }

}
