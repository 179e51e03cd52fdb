/*
 * Builds memory-clean entries from the running app processes. For each process, scan keeps only
 * the packages that isTargetPackage accepts. It emits one CleanPointCeil.Memory per process with
 * at least one kept package, holding its pid, process name, kept packages and memory info.
 * MemoryCleanerImpl23 extends this scan.
 */
package com.cytavel.system.cleaner

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * @desc    清理进程实现类
 */
open class MemoryCleanerImpl(
    context: Context,
    whiteList: List<String>,
    blackList: List<String>,
    ignoreList: List<String>
) : MemoryCleaner(context, whiteList, blackList, ignoreList) {

    override suspend fun scan(parent: CleanPoint): List<CleanPointCeil> {
        Log.d("CleanProcessor", "scan ---->")
        val runningAppProcesses = mActivityManager.runningAppProcesses
        // The platform list can be null as well as empty. Either way no entries are produced and
        // the Default dispatcher is never entered.
        if (runningAppProcesses.isNullOrEmpty()) {
            Log.d("CleanProcessor", "scan ----> runningAppProcesses is null or empty,return empty.")
            return emptyList()
        }
        return coroutineScope {
            val result = mutableListOf<CleanPointCeil>()
            // The loop runs off the caller's thread. result is filled only inside this block and
            // read after it returns, so the list is complete when it is handed back.
            withContext(Dispatchers.Default) {
                for (info in runningAppProcesses) {
                    Log.d(
                        "CleanProcessor",
                        "scan ----> loop running app process START: pid=${info.pid} processName=${info.processName}" +
                                " importance=${info.importance} pkgList=${info.pkgList.joinToString { it }}."
                    )
                    // This is checked once per process, so a cancelled scan stops before it
                    // examines the next process.
                    if (!isActive) {
                        Log.d("CleanProcessor", "scan ----> coroutineScope is not active ,return directly.")
                        return@withContext
                    }
                    Log.d("CleanProcessor", "scan ----> begin filter packageName")
                    // Only target packages are kept. For example, a process hosting packages a and
                    // b, where only b passes isTargetPackage, yields an entry listing just b.
                    val filter = mutableListOf<String>()
                    for (it in info.pkgList) {
                        if (isTargetPackage(it)) {
                            Log.d("CleanProcessor", "scan ----> filter packageName: it=(${it}) may be killed, add it.")
                            filter.add(it)
                        }
                    }
                    Log.d("CleanProcessor", "scan ----> end filter packageName：${filter.joinToString { it }}")
                    // 包名不为空就添加
                    if (filter.isNotEmpty()) {
                        Log.d("CleanProcessor", "scan ----> add app process clean point.")
                        // Each query passes a single pid, so only index 0 is used. getOrNull
                        // leaves the memory info null if the array comes back empty.
                        val processMemoryInfo = mActivityManager.getProcessMemoryInfo(intArrayOf(info.pid))
                        val memoryInfo = processMemoryInfo.getOrNull(0)
                        result.add(
                            CleanPointCeil.Memory(
                                parent,
                                info.pid,
                                info.processName,
                                filter,
                                memoryInfo
                            ).apply {
                                // Each new entry starts with the same selection state as its
                                // parent.
                                setSelected(parent.isSelected, false)
                            }
                        )
                    }
                    Log.d("CleanProcessor", "scan ----> loop running app process END : pid=${info.pid} processName=${info.processName}.")
                }
            }
            result
        }
    }

}
