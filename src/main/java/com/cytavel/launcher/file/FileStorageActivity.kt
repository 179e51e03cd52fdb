/*
 * Shows the files under a storage path given in the launching intent. onCreate reads the position,
 * file type and path, then builds a FileStoragePresenter over the fileContainer view. Only the
 * first onResume calls loadFileData, which filters through UsbFileManager off the main thread and
 * then has the presenter refresh for the stored type. UsbFileManager's results are cleared before
 * each filter and again in onDestroy.
 */
package com.cytavel.launcher.file

import android.os.Bundle
import android.widget.FrameLayout
import com.cytavel.launcher.R
import com.cytavel.launcher.base.CoroutineActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileStorageActivity : CoroutineActivity() {

    companion object {
        const val POS_KEY = "pos"
        const val FILE_TYPE_KEY = "file_type"
        const val FILE_PATH_KEY = "file_path"
    }

    private var mStoragePresenter: FileStoragePresenter? = null

    private var mPath: String = ""

    private var mFirstResume = true

    /**
     * The file type passed to refreshFileData; it stays 1 when the intent has no FILE_TYPE_KEY
     * extra.
     */
    private var type: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_file)
        val pos = intent.getIntExtra(POS_KEY, 0)
        type = intent.getIntExtra(FILE_TYPE_KEY, 1)
        val path = intent.getStringExtra(FILE_PATH_KEY)
        // A null or blank extra keeps mPath at its default.
        if (!path.isNullOrBlank()) {
            mPath = path
        }

        val containerView: FrameLayout = findViewById(R.id.fileContainer)
        mStoragePresenter = FileStoragePresenter(this, containerView, pos, mPath)
        mStoragePresenter?.initView(window)

    }

    fun loadFileData(filePath: String): Job = launch {
        filterFile(filePath)
        mStoragePresenter?.refreshFileData(type)
    }

    suspend fun filterFile(filePath: String) {
        withContext(Dispatchers.IO) {
            // Clearing comes first so results from an earlier path do not mix in; the call returns
            // only after all three steps finish on the IO dispatcher.
            UsbFileManager.clearFile()
            UsbFileManager.filterFileType(filePath)
            UsbFileManager.filterAllFileType(filePath)
        }
    }

    override fun onResume() {
        super.onResume()
        // Loads once, so later resumes keep the data already shown.
        if (mFirstResume) {
            mFirstResume = false
            loadFileData(mPath)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        UsbFileManager.clearFile()
    }
}
