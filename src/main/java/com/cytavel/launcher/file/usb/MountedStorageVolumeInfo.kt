/*
 * Holds one mounted storage volume: optional id and label, non-null path.
 */
package com.cytavel.launcher.file.usb

data class MountedStorageVolumeInfo(
        val id: String?,
        val name: String?,
        val path: String
)
