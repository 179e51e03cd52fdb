/*
 * Runs a one-shot phone cleanup: three scan tasks run in parallel and fill a map of junk groups,
 * then a background thread kills listed processes, wipes app cache directories and deletes listed
 * files. Each task and each clean step reports completion by posting a message to mHandler, which
 * sets a per-step flag and checks whether all three steps of the current phase are done. When all
 * three scans have reported, cleaning starts on its own. When all three clean steps have reported,
 * state is reset and the listener is told. Every callback is funnelled onto the thread that
 * created mHandler.
 */
package com.cytavel.launcher.settings.clean

import android.app.ActivityManager
import android.content.Context
import android.content.pm.IPackageDataObserver
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Message
import android.util.Log
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.settings.task.IScanCallback
import com.cytavel.launcher.settings.task.OverallScanTask
import com.cytavel.launcher.settings.task.ProcessScanTask
import com.cytavel.launcher.settings.task.SysCacheScanTask
import java.io.File
import java.lang.reflect.InvocationTargetException

class CleanManager {
    companion object {
        /**
         * Created on first access under a lock, so every caller shares one manager and one set of
         * scan flags.
         */
        val instance: CleanManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            return@lazy CleanManager()
        }
        /**
         * JvmName gives Java callers requireInstance(), so it doesn't clash with the getInstance()
         * getter the instance property already generates on the JVM.
         */
        @JvmName("requireInstance") fun getInstance() = instance
    }

    /**
     * Set by cleanStart and cleared only by resetStateScan, which runs on cancel or after all
     * clean steps finish; while true, further cleanStart calls return at once.
     */
    private var mIsScanning: Boolean = false

    private var mOverallScanTask: OverallScanTask? = null
    private var mProcessScanTask: ProcessScanTask? = null
    private var mSysCacheScanTask: SysCacheScanTask? = null

    /**
     * One flag per scan task, set only from mHandler; all three must be true before cleaning
     * begins.
     */
    private var mIsSysCacheScanFinish = false
    private var mIsOverallScanFinish = false
    private var mIsProcessScanFinish = false

    /**
     * One flag per clean step, set from mHandler; all three true ends the run.
     */
    private var mIsSysCacheCleanFinish = false
    private var mIsOverallCleanFinish = false
    private var mIsProcessCleanFinish = false

    private val MSG_SYS_CACHE_BEGIN = 0x1001
    private val MSG_SYS_CACHE_POS = 0x1002
    private val MSG_SYS_CACHE_FINISH = 0x1003

    private val MSG_PROCESS_BEGIN = 0x1011
    private val MSG_PROCESS_POS = 0x1012
    private val MSG_PROCESS_FINISH = 0x1013

    private val MSG_OVERALL_BEGIN = 0x1021
    private val MSG_OVERALL_POS = 0x1022
    private val MSG_OVERALL_FINISH = 0x1023

    private val MSG_SYS_CACHE_CLEAN_FINISH = 0x1100
    private val MSG_PROCESS_CLEAN_FINISH = 0x1101
    private val MSG_OVERALL_CLEAN_FINISH = 0x1102

    private lateinit var mHandler: Handler
    private val mCxt = App.instance
    /**
     * Keyed by group id: 0 processes, 1 system cache, 2 APK files, 3 temporary files, 4 log files,
     * as built in resetStateScan.
     */
    private val mJunkGroups = hashMapOf<Int, JunkGroup>()

    // 白名单中的应用不会被结束进程
    private val mWhiteList: ArrayList<String> = arrayListOf("com.velnera.zhuomian","com.cytavel.launcher")
    private var mCleanListener: ICleanListener? = null
    fun setCleanListener(listener: ICleanListener) {
        mCleanListener = listener
    }

    /**
     * Collects the names of files freeJunkInfo deleted, one per line; a fresh buffer replaces it
     * on each reset.
     */
    private var mStringBuffer: StringBuffer = StringBuffer()

    private fun initData() {
        // Handler() binds to the Looper of the thread that constructs the manager, so the first
        // access to instance must happen on a Looper thread, and all flag updates and finish
        // checks then run on that one thread.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    MSG_SYS_CACHE_FINISH -> {
                        mIsSysCacheScanFinish = true
                        checkScanFinish()
                    }
                    MSG_OVERALL_FINISH -> {
                        mIsOverallScanFinish = true
                        checkScanFinish()
                    }
                    MSG_PROCESS_FINISH -> {
                        mIsProcessScanFinish = true
                        checkScanFinish()
                    }
                    MSG_SYS_CACHE_CLEAN_FINISH -> {
                        mIsSysCacheCleanFinish = true
                        checkCleanFinish()
                    }
                    MSG_OVERALL_CLEAN_FINISH -> {
                        mIsOverallCleanFinish = true
                        checkCleanFinish()
                    }
                    MSG_PROCESS_CLEAN_FINISH -> {
                        mIsProcessCleanFinish = true
                        checkCleanFinish()
                    }
                }
            }
        }
    }

    init {
        initData()
    }

    private fun resetStateScan() {
        mStringBuffer= StringBuffer()
        mIsScanning = false
        mIsSysCacheScanFinish = false
        mIsSysCacheCleanFinish = false
        mIsOverallCleanFinish = false
        mIsOverallScanFinish = false
        mIsProcessScanFinish = false
        mIsProcessCleanFinish = false
        // Groups are rebuilt rather than only emptied, so names reload and no children carry over
        // from an earlier run.
        mJunkGroups.clear()
        mJunkGroups.apply {
            put(1, JunkGroup().apply { name = mCxt.getString(R.string.cache_clean) })
            put(0, JunkGroup().apply { name = mCxt.getString(R.string.process_clean) })
            put(2, JunkGroup().apply { name = mCxt.getString(R.string.apk_clean) })
            put(3, JunkGroup().apply { name = mCxt.getString(R.string.tmp_clean) })
            put(4, JunkGroup().apply { name = mCxt.getString(R.string.log_clean) })
        }
    }

    fun cleanStart() {
        if (mIsScanning) {
            return
        }
        resetStateScan()
        mIsScanning = true
        // The three scans run concurrently and may finish in any order; the flags make the order
        // irrelevant.
        sysCacheScanTask()
        overallScanTask()
        processScanTask()
        // The listener hears onCleanStart only after all three tasks have been started.
        mCleanListener?.onCleanStart()
    }

    fun cleanCancel() {
        // Cancels whichever tasks exist; resetStateScan then clears every flag and rebuilds the
        // groups, which also lets a new cleanStart run.
        mSysCacheScanTask?.cancel(true)
        mOverallScanTask?.cancel(true)
        mProcessScanTask?.cancel(true)
        resetStateScan()
    }

    /**
     * 估算用户的缓存（系统）
     */
    private fun sysCacheScanTask() {
        mSysCacheScanTask = SysCacheScanTask(object : IScanCallback {
            override fun onBegin() {
            }

            override fun onProgress(info: JunkInfo) {
            }

            override fun onFinish(junks: ArrayList<JunkInfo>) {
                // Group 1 is not among the groups clearAllJunk passes to freeJunkInfo.
                mJunkGroups[1]?.apply {
                    if (junks.isNotEmpty() == true) {
                        children?.addAll(junks)
                    }
                }

                // Posting to mHandler moves the flag update onto the handler's thread, whatever
                // thread the task finishes on.
                val message = mHandler.obtainMessage(MSG_SYS_CACHE_FINISH)
                message.sendToTarget()
            }
        }, null)
        mSysCacheScanTask!!.execute()
    }

    /**
     * 估算android整机的临时文件,apk,log垃圾文件
     */
    private fun overallScanTask() {
        mOverallScanTask = OverallScanTask(object : IScanCallback {
            override fun onBegin() {
            }

            override fun onProgress(info: JunkInfo) {
            }

            override fun onFinish(junks: ArrayList<JunkInfo>) {
                Log.e("ABC","sumSize = ${junks.size}")

                for (junk in junks) {
                    // Only the first child's path decides the group for all of this junk's
                    // children.
                    val filePath = junk.children?.get(0)?.path
                    // An empty path or an unknown extension goes to group 0, .apk to 2, and .log,
                    // .tmp and .temp all to 3, so group 4 gets nothing here; e.g. "a/b.apk" goes
                    // to 2, "a/b.log" to 3, "a/b.txt" to 0.
                    val groupId = if (filePath.isNullOrEmpty()) {
                        0
                    } else if (filePath!!.endsWith(".apk")) {
                        2
                    } else if (filePath.endsWith(".log") || filePath.endsWith(".tmp") || filePath.endsWith(".temp")) {
                        3
                    } else {
                        0
                    }
                    mJunkGroups[groupId]?.apply {
                        if (junk.children?.isNotEmpty() == true) {
                            children?.addAll(junk.children!!)
                        }
                        // Assigned, not added: when several junks land in one group, the group
                        // ends up with the last one's size.
                        this.size = junk.size
                    }
                }
                val message = mHandler.obtainMessage(MSG_OVERALL_FINISH)
                message.sendToTarget()
            }
        })
        mOverallScanTask?.execute()
    }

    /**
     * 估算进程内存垃圾
     */
    private fun processScanTask() {
        mProcessScanTask = ProcessScanTask(object : IScanCallback {
            override fun onBegin() {
            }

            override fun onProgress(info: JunkInfo) {
            }

            override fun onFinish(junks: ArrayList<JunkInfo>) {
                // Process results go to group 0, whose package names clearAllJunk later kills.
                mJunkGroups[0]?.apply {
                    if (junks.isNotEmpty() == true) {
                        children?.addAll(junks)
                    }
                }
                val message = mHandler.obtainMessage(MSG_PROCESS_FINISH)
                message.sendToTarget()
            }
        })
        mProcessScanTask?.execute()
    }

    private fun checkScanFinish() {
        // Fires when the last of the three scans reports, whichever order they arrive in.
        if (mIsSysCacheScanFinish && mIsOverallScanFinish && mIsProcessScanFinish) {
            clearAllJunk()
        }
    }

    private fun checkCleanFinish() {
        if (mIsSysCacheCleanFinish && mIsOverallCleanFinish && mIsProcessCleanFinish) {
            // cleanCancel resets state, including mIsScanning, before the listener is told, so the
            // listener may start a new run from onCleanFinish.
            cleanCancel()
            mCleanListener?.onCleanFinish()
        }
    }


    private fun clearAllJunk() {
        // Cleaning runs off the handler's thread, in this order: kill processes, then free caches,
        // then delete files; each step reports back through mHandler.
        Thread(Runnable {
            mJunkGroups[0]?.children?.apply {
                if (!this.isEmpty()) {
                    for (info in this) {
                        // Packages in mWhiteList are never killed.
                        if (!mWhiteList.contains(info.packageName)){
                            killBackgroundProcess(info.packageName)
                        }
                    }
                }

            }
            // The process step is marked finished as soon as the kill loop ends.
            val message0 = mHandler.obtainMessage(MSG_PROCESS_CLEAN_FINISH)
            message0.sendToTarget()

            freeAllAppsCache()
            // Gathers the APK, log and temp entries (groups 2, 4 and 3) into one list for
            // deletion.
            val totalList = ArrayList<JunkInfo>()
            mJunkGroups[2]?.children?.apply {
                if (!this.isEmpty() == true) {
                    totalList.addAll(this)
                }
            }

            mJunkGroups[4]?.children?.apply {
                if (!this.isEmpty() == true) {
                    totalList.addAll(this)
                }
            }

            mJunkGroups[3]?.children?.apply {
                if (!this.isEmpty() == true) {
                    totalList.addAll(this)
                }
            }
            freeJunkInfo(totalList)
        }).start()

    }


    private fun freeJunkInfo(junks: ArrayList<JunkInfo>) {
        for (info in junks) {
            // Entries without a path are skipped; a file that is missing or fails to delete is
            // passed over silently and not recorded.
            info.path?.apply {
                val file = File(this)
                if (file.exists()) {
                    if (file.delete()) {
                        mStringBuffer.append(file.name)
                        mStringBuffer.append("\n")
                    }
                }
            }
        }

        // Sent after the loop no matter how many deletions succeeded.
        val message1 = mHandler.obtainMessage(MSG_OVERALL_CLEAN_FINISH)
        message1.sendToTarget()
    }

    /**
     * 根据包名退出进程
     */
    private fun killBackgroundProcess(pkgName: String) {
        // Empty package names return before the system service is called.
        if (pkgName.isEmpty()) {
            return
        }
        val activityMgr = mCxt.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityMgr.killBackgroundProcesses(pkgName)
    }


    /**
     * Called from the cleaning thread in clearAllJunk.
     */
    fun freeAllAppsCache() {
        val context = App.instance
        val externalCacheDirFile = context.externalCacheDir // 本应用的外部缓存目录
        if (externalCacheDirFile != null) {
            val parentFile = externalCacheDirFile.absolutePath
            val myPkgName = context.packageName
            val pm = context.packageManager
            // Every installed application is visited, this launcher included.
            val installedApplications = pm.getInstalledApplications(PackageManager.GET_GIDS)
            for (item in installedApplications) {
                val tempPkgName = item.packageName
                // Derives each app's external cache path by putting its package name in place of
                // this app's, e.g. .../Android/data/com.cytavel.launcher/cache becomes
                // .../Android/data/com.example.app/cache; replace swaps every occurrence of the
                // name in the path.
                val oPath = parentFile.replace(myPkgName, tempPkgName)
                val tempDirFile = File(oPath)
                if (tempDirFile.exists() && tempDirFile.isDirectory) {
                    // Only existing directories are passed on, and a false result from deleteFile
                    // is ignored here.
                    deleteFile(tempDirFile)
                }
            }
            try {
                // Looked up by name on the runtime PackageManager class; any lookup or call
                // failure is only printed, and cleaning continues.
                val mFreeStorageAndNotify = pm.javaClass.getMethod("freeStorageAndNotify", Long::class.java, IPackageDataObserver::class.java)
                // Long.MAX_VALUE asks for as much space as possible; the observer also posts
                // MSG_SYS_CACHE_CLEAN_FINISH, and setting that flag twice changes nothing.
                mFreeStorageAndNotify.invoke(pm, java.lang.Long.MAX_VALUE, object : IPackageDataObserver.Stub() {
                    override fun onRemoveCompleted(packageName: String, succeeded: Boolean) {
                        val message2 = mHandler.obtainMessage(MSG_SYS_CACHE_CLEAN_FINISH)
                        message2.sendToTarget()
                    }
                })
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
        }
        // Sent whether or not the reflective call worked, and whether or not there is an external
        // cache directory, so the cache step always gets marked finished here.
        val message2 = mHandler.obtainMessage(MSG_SYS_CACHE_CLEAN_FINISH)
        message2.sendToTarget()
    }


    /**
     * 递归删除文件或文件夹（先删除其中的内容，再删除文件夹本身）
     */
    private fun deleteFile(file: File): Boolean {
        // Depth first: children are deleted before their directory, since File.delete fails on a
        // non-empty directory.
        if (file.isDirectory) {
            val files = file.list()
            if (files.isNullOrEmpty()) {
                return file.delete()
            } else {
                for (item in files) {
                    val isSuccess = deleteFile(File(file, item))
                    // Stops at the first failure and returns false, leaving the remaining entries
                    // and the directory itself in place.
                    if (!isSuccess) {
                        return false
                    }
                }
                return file.delete()
            }
        }
        return file.delete()
    }
}
