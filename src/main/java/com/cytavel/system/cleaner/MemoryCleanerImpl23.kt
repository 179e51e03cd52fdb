/*
 * Adds a fallback to the running-process scan. When super.scan yields no entries, it walks the
 * installed applications instead. It builds one CleanPointCeil.Memory per application that
 * isTargetPackage accepts, skipping applications whose flags have the bit tested below.
 */
package com.cytavel.system.cleaner

import android.content.Context
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * @desc    进程扫描类，运行进程结果为空时改为扫描已安装应用
 */
class MemoryCleanerImpl23(
    context: Context,
    whiteList: List<String>,
    blackList: List<String>,
    ignoreList: List<String>
) : MemoryCleanerImpl(context, whiteList, blackList, ignoreList) {

    override suspend fun scan(parent: CleanPoint): List<CleanPointCeil> {
        val superResult = super.scan(parent)
        // The fallback runs whenever the parent result is empty. That covers both an empty process
        // list and a list whose processes had no target package.
        if (superResult.isNotEmpty()) {
            Log.d("CleanProcessor", "scan ----> SDK_INT = ${Build.VERSION.SDK_INT},super result is not empty, return directly.")
            return superResult
        }
        val applicationInfos = mPackageManager.getInstalledApplications(0)
        if (applicationInfos.isEmpty()) {
            Log.d("CleanProcessor", "scan ----> getInstalledApplications is null or empty,return empty.")
            return emptyList()
        }
        return coroutineScope {
            val result = mutableListOf<CleanPointCeil>()
            withContext(Dispatchers.Default) {
                for (info in applicationInfos) {
                    // This is the same per-item cancellation check as in the parent scan. It stops
                    // before the next application once the coroutine is inactive.
                    if (!isActive) {
                        return@withContext
                    }
                    val packageName = info.packageName
                    Log.d("CleanProcessor", "scan ----> loop running package info START: packageName=${packageName} flags=${info.flags}")
                    // 0x200000：应用处于停止状态，不处理
                    if ((info.flags and 0x200000) != 0) {
                        continue
                    }
                    // 判断packageName是否需要被杀，不需要被杀就不用处理
                    if (!isTargetPackage(packageName)) {
                        continue
                    }
                    Log.d("CleanProcessor", "scan ----> filter packageName: it=(${packageName}) may be killed, add it.")
                    // Fallback entries carry pid 0, the application's label as the name, only
                    // their own package name, and no memory info, because they come from installed
                    // applications rather than a running process.
                    result.add(
                        CleanPointCeil.Memory(
                            parent,
                            0,
                            info.loadLabel(mPackageManager).toString(),
                            listOf(packageName),
                            null
                        ).apply {
                            // Like entries from the parent scan, each one starts with the parent's
                            // selection state.
                            setSelected(parent.isSelected, false)
                        }
                    )
                }
            }
            result
        }
    }
}
