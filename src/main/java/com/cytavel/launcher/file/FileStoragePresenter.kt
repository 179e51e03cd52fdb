/*
 * Drives a TV file browser screen: a horizontal row of title tabs picks which list fills one
 * shared vertical grid, and focus, key and border callbacks from three adapters move focus between
 * the two grids. Tab 0 shows mAllList, or a folder listing, in a one-column list with a detail
 * panel on the right. Tabs 1 to 4 show the apk, photo, video and music lists of UsbFileManager in
 * a four-column grid. Folders are browsed with two stacks, one of paths and one of selected rows,
 * so back can reopen the parent listing at the row that was opened. initView must run before
 * refreshFileData or any callback, because it binds the lateinit views and installs every
 * listener.
 */
package com.cytavel.launcher.file

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.cytavel.launcher.R
import com.cytavel.launcher.file.adapter.FileAllAdapter
import com.cytavel.launcher.file.adapter.FileContentAdapter
import com.cytavel.launcher.file.adapter.FileTitleAdapter
import com.cytavel.launcher.global.load
import com.cytavel.launcher.global.loadLocalDefault
import com.cytavel.launcher.ui.indicator.LoadingView
import com.cytavel.lib.util.updateSize
import com.cytavel.tvcore.ext.toast
import com.velnera.uicompat.scale.ScaleCalculator
import java.io.File

/**
 * pos is the selected title tab, from 0 to 4, and is rewritten by the title row's selection
 * listener. path is the root folder, and it is pushed first onto the path stack when a folder is
 * opened from the All list.
 */
class FileStoragePresenter(val ctx: Context, val parent: ViewGroup, var pos: Int, val path: String) {

	/**
	 * Column count of the category grid, also used to work out rows in the content adapter's
	 * border handling.
	 */
	private val COLUMNS = 4
	/**
	 * Only when this is 1 does the menu key arm delete mode and the tip show on entering content;
	 * refreshFileData sets it.
	 */
	private var mType: Int = 1
	private val mTitleAdapter = FileTitleAdapter(ctx)
	private var mContentAdapter = FileContentAdapter(ctx)
	private var mAllAdapter = FileAllAdapter(ctx)
	private var mTitleGridView: HorizontalGridView? = null
	private var mContentGridView: VerticalGridView? = null
	private var mLoadingView: LoadingView? = null
	private var mAllRightView: LinearLayout? = null
	private var mEmptyView: View? = null
	/**
	 * Stack of the All list rows selected when each folder was opened, popped into mAllPrePosition
	 * on back.
	 */
	private var mFilePosArray: MutableList<Int> = ArrayList()
	/**
	 * Stack of parent folder paths, kept in step with mFilePosArray; it stays null until the first
	 * folder is opened.
	 */
	private var mFilePathArray: MutableList<String>? = null
	/**
	 * Folder currently listed in the All list, or null at the root; showFileNextFiles pushes it as
	 * the parent of the next folder.
	 */
	private var mPreviousItemPath: String? = null
	/**
	 * Row to reselect when the All list is redrawn; -1 means none.
	 */
	private var mAllPrePosition: Int = -1
	/**
	 * Shared by both content adapters, so arming it in one grid affects the key handling of the
	 * other.
	 */
	private var isInDeleteMode: Boolean = false
	private lateinit var mRightName: TextView
	private lateinit var mRightSize: TextView
	private lateinit var mRightTime: TextView
	private lateinit var mRightIcon: ImageView
	private lateinit var mTip: LinearLayout

	fun initView(window: Window) {
		mLoadingView = parent.findViewById(R.id.loading)
		mTitleGridView = parent.findViewById(R.id.fileTitleHorizonView)
		// The right panel's width and its square icon share this scaled size.
		val offset = ctx.resources.getDimensionPixelSize(R.dimen.p_396)
		val size = ScaleCalculator.getInstance().scaleWidth(offset)
		mAllRightView = parent.findViewById<LinearLayout>(R.id.all_file_right)?.apply {
			layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
				width = size
				topMargin = ScaleCalculator.getInstance().scaleHeight(348)
				rightMargin = ScaleCalculator.getInstance().scaleWidth(ctx.resources.getDimensionPixelSize(R.dimen.p_220))
			}
		}
		// These lookups assert non-null, so parent's layout must contain all five views or
		// initView throws.
		mRightName = parent.findViewById<TextView>(R.id.right_name)!!
		mRightSize = parent.findViewById<TextView>(R.id.right_size)!!
		mRightTime = parent.findViewById<TextView>(R.id.right_time)!!
		mRightIcon = parent.findViewById<ImageView>(R.id.right_icon)!!.apply {
			this.updateSize(size, size)
		}
		mTip = parent.findViewById<LinearLayout>(R.id.delete_tip)!!
		val titles = ctx.resources.getStringArray(R.array.file_titles)
		mTitleAdapter.setData(titles.toList())
		mTitleGridView?.apply {
			adapter = mTitleAdapter
			horizontalSpacing = ScaleCalculator.getInstance().scaleWidth(10)
			setSelectedPosition(pos)
			setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
				override fun onChildViewHolderSelected(parent: RecyclerView?, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
					// Storing the tab in pos lets refreshFileData redraw the tab the user is on.
					pos = position
					mTip.visibility = View.GONE
					switchTitleShow(pos)
				}
			})
		}

		mTitleAdapter.setOnItemViewFocusedListener { _, vh, item, _, hasFocus ->
			mTitleAdapter.updateItemFocus(vh, hasFocus, item)
			if (hasFocus) {
				mTip.visibility = View.GONE
			}
		}

		// Back on tab 0 goes up one folder while the path stack has entries; returning false
		// otherwise lets the key propagate.
		mTitleAdapter.setItemKeyListener { _, position, event, keyCode, _, _ ->
			if (KeyEvent.KEYCODE_BACK == keyCode && null != event && KeyEvent.ACTION_UP == event.action) {
				if (position == 0) {
					return@setItemKeyListener checkPreviousPathData()
				}
			}
			false
		}

		// Overstep 3 from the title row tries to move focus into the content grid. The tip is
		// hidden here unless the empty view is on screen, and switchGridView may show it again.
		// Returning true consumes every border move.
		mTitleAdapter.setOverstepBorderListener { _, view, overstep ->
			if (overstep == 3) {
				if (mEmptyView == null || !mEmptyView!!.isShown) {
					mTip.visibility = View.GONE
				}
				switchGridView(overstep)
			}
			true
		}

		initContentView(window)

		initAllContentView()
	}

	private fun initContentView(window: Window) {
		this.mContentGridView = parent.findViewById(R.id.fileContentVerticalView)

		mContentAdapter.setOnItemViewFocusedListener { _, vh, item, _, hasFocus ->
			mContentAdapter.updateItemFocus(vh, hasFocus, item)
		}

		mContentAdapter.setOnItemViewClickedListener { _, _, _, item ->
			if (item is FileItemData) {
				UsbFileManager.operationFileItem(ctx, item)
			}
		}

		// Overstep 1 returns focus to the title row; overstep 3 is handled below and always
		// consumed.
		mContentAdapter.setOverstepBorderListener { _, vh, overstep ->
			if (overstep == 1) {
				switchGridView(overstep)
			}
			if (overstep == 3) {
				val position = mContentAdapter.getPosition(vh)
				val size = mContentAdapter.itemCount
				// Jumps to the last item when the row below is too short to hold an item under the
				// current one. With 10 items the rows are 0-3, 4-7 and 8-9. From position 6 or 7
				// (10-6=4, 10-7=3) it selects 9. From 5, item 9 lies below, so nothing changes.
				if (position / COLUMNS != (size - 1) / COLUMNS) {
					if (size - position <= COLUMNS) {
						mContentGridView?.setSelectedPosition(mContentAdapter.itemCount - 1)
					}
				}
			}

			true
		}

		// Only key-up events act; down events return false and are left to default handling.
		mContentAdapter.setItemKeyListener { _, position, event, keyCode, vh, item ->
			if (null != event && KeyEvent.ACTION_UP == event.action) {
				val itemVH = vh as FileContentAdapter.FileContentViewHolder
				when (keyCode) {
					KeyEvent.KEYCODE_BACK -> {
						if (isInDeleteMode) {
							isInDeleteMode = false
							itemVH.deleteFrame.visibility = View.GONE
							return@setItemKeyListener true
						}
					}
					// Moving away cancels delete mode but returns false, so the grid still moves
					// focus.
					KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP -> {
						isInDeleteMode = false
						itemVH.deleteFrame.visibility = View.GONE
					}
					// Menu is always consumed, but it arms delete mode only when mType is 1.
					KeyEvent.KEYCODE_MENU -> {
						if (mType == 1) {
							isInDeleteMode = true
							itemVH.deleteFrame.visibility = View.VISIBLE
						}
						return@setItemKeyListener true
					}
					KeyEvent.KEYCODE_DPAD_CENTER -> {
						if (isInDeleteMode) {
							itemVH.deleteFrame.visibility = View.GONE
							item as FileItemData
							val deleteFile = File(item.path)
							// deleteRecursively also removes a folder's contents. The grid
							// position is used on both the manager list for the item's type and
							// the adapter, so the grid order must match that list: deleting
							// position 3 on the photo tab removes mPhotoList[3].
							if (deleteFile.exists() && deleteFile.deleteRecursively()) {
								when (item.type) {
									1 -> {
										UsbFileManager.mApkList.removeAt(position)
									}
									2 -> {
										UsbFileManager.mPhotoList.removeAt(position)
									}
									3 -> {
										UsbFileManager.mVideoList.removeAt(position)
									}
									4 -> {
										UsbFileManager.mMusicList.removeAt(position)
									}
								}
								mContentAdapter.removeData(position)
								//防止在数据加载过度时删除项目显示空View
								if (mContentAdapter.itemCount == 0 && mLoadingView != null &&
										mLoadingView!!.visibility == View.INVISIBLE) {
									showEmptyView(true, 0)
								}
								ctx.toast("删除成功")
							} else {
								ctx.toast("删除失败")
							}
							isInDeleteMode = false
							return@setItemKeyListener true
						}
					}
				}
			}
			false
		}
		mContentGridView?.apply {
			setNumColumns(COLUMNS)
			adapter = mContentAdapter
		}
	}

	private fun initAllContentView() {
		mAllAdapter.setOnItemViewFocusedListener { _, vh, item, _, hasFocus ->
			mAllAdapter.updateItemFocus(vh, hasFocus, item)
			if (hasFocus) {
				showRightViewContent(item as FileItemData)
			}
		}

		mAllAdapter.setOverstepBorderListener { _, vh, overstep ->
			if (overstep == 1) {
				switchGridView(overstep)
			} else if (overstep == 2) {
				mTitleGridView?.apply {
					val pos = selectedPosition
					mTitleAdapter.checkViewHolderStatus(mTitleAdapter.getViewHolder(pos), false)
					setSelectedPosition(1)
				}
			}
			true
		}

		mAllAdapter.setOnItemViewClickedListener { _, _, _, item ->
			if (item is FileItemData) {
				// type 5 is a directory: open it in place
				if (item.type != 5) {
					UsbFileManager.operationFileItem(ctx, item)
				} else {
					showFileNextFiles(item)
				}
			}
		}

		mAllAdapter.setItemKeyListener { _, position, event, keyCode, vh, item ->
			try {
				if (null != event && KeyEvent.ACTION_UP == event.action) {
					val itemVH = vh as FileAllAdapter.FileAllViewHolder
					when (keyCode) {
						KeyEvent.KEYCODE_BACK -> {
							if (isInDeleteMode) {
								isInDeleteMode = false
								itemVH.deleteTip.visibility = View.GONE
								return@setItemKeyListener true
							}
						}
						KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP -> {
							isInDeleteMode = false
							itemVH.deleteTip.visibility = View.GONE
						}
						KeyEvent.KEYCODE_MENU -> {
							if (mType == 1) {
								isInDeleteMode = true
								itemVH.deleteTip.visibility = View.VISIBLE
							}
							return@setItemKeyListener true
						}
						KeyEvent.KEYCODE_DPAD_CENTER -> {
							if (isInDeleteMode) {
								if (item is FileItemData) {
									isInDeleteMode = false
									itemVH.deleteTip.visibility = View.GONE
									val deleteFile = File(item.path)
									if (deleteFile.exists() && deleteFile.deleteRecursively()) {
										// Removal is by value, so in a subfolder listing, where
										// the item is not in mAllList, only the adapter row goes.
										UsbFileManager.mAllList.remove(item)
										mAllAdapter.removeData(position)
										//防止在数据加载过度时删除项目显示空View
										if (mAllAdapter.itemCount == 0 && mLoadingView != null &&
												mLoadingView!!.visibility == View.INVISIBLE) {
											showEmptyView(true, 0)
										}
										ctx.toast("删除成功")
									} else {
										ctx.toast("删除失败")
									}
									return@setItemKeyListener true
								}
								// Centre on an item that is not a FileItemData is left unhandled,
								// and delete mode stays armed.
								return@setItemKeyListener false
							}
						}
					}
					// Reached for back outside delete mode and for direction and centre keys. Only
					// back with a non-empty row stack goes up a folder; everything else returns
					// false.
					if (keyCode == KeyEvent.KEYCODE_BACK && mFilePosArray.isNotEmpty()) {
						if (mType != 1)
							mTip.visibility = View.GONE
						else {
							mTip.visibility = View.VISIBLE
						}
						return@setItemKeyListener checkPreviousPathData()
					} else {
						false
					}
				} else {
					false
				}
			} catch (e: Throwable) {
				e.printStackTrace()
				false
			}
		}
	}

	/**
	 * Pops one level off both stacks and lists the popped path. Trace from root R: opening A at
	 * row 2, then B at row 5, gives paths [R, A] and rows [2, 5]. One back pops A and 5, so A is
	 * listed at row 5 and mPreviousItemPath is A. A second back pops R and 2, empties the stack,
	 * sets mPreviousItemPath to null, and lists R at row 2.
	 */
	private fun checkPreviousPathData(): Boolean {
		if (mFilePathArray?.isNotEmpty() == true) {
			val itemPath = mFilePathArray!![mFilePathArray!!.size - 1]
			mFilePathArray!!.removeAt(mFilePathArray!!.lastIndex)
			mAllPrePosition = mFilePosArray.last()
			if (mFilePosArray.isNotEmpty()) {
				mFilePosArray.removeAt(mFilePosArray.lastIndex)
			}
			if (mFilePathArray!!.isEmpty()) {
				mPreviousItemPath = null
			} else {
				mPreviousItemPath = itemPath
			}
			showFilePreviousFiles(itemPath)
			return true
		}
		return false
	}

	/**
	 * Records the type, reselects the current tab, stops the loading indicator and redraws the
	 * tab's content.
	 */
	fun refreshFileData(type: Int) {
		mType = type
		mTitleGridView?.setSelectedPosition(pos)
		mLoadingView?.stopLoading()
		switchTitleShow(pos)
	}

	/**
	 * Overstep 3 moves focus into content only when isExistFileContentSize reports content for the
	 * selected tab. Overstep 1 hides the tip and gives focus back to the title row. Each branch
	 * updates the title holder's status.
	 */
	private fun switchGridView(overstep: Int) {
		if (overstep == 3) {
			if (mContentGridView != null && mTitleGridView != null) {
				val pos = mTitleGridView!!.selectedPosition
				if (!isExistFileContentSize(pos)) {
					if (mType != 1) {
						mTip.visibility = View.GONE
					} else {
						mTip.visibility = View.VISIBLE
					}
					mContentGridView?.requestFocus()
					mTitleAdapter.checkViewHolderStatus(mTitleAdapter.getViewHolder(pos), true)
				}
			}
		} else if (overstep == 1) {
			if (mTitleGridView != null) {
				val pos = mTitleGridView!!.selectedPosition
				mTip.visibility = View.GONE
				mTitleAdapter.checkViewHolderStatus(mTitleAdapter.getViewHolder(pos), false)
				mTitleGridView?.requestFocus()
			}
		}
	}

	/**
	 * Returns true when the tab has nothing to show. Tab 0 checks the All adapter's row count,
	 * which may be a folder listing. Tabs 1 to 4 check the matching manager list, and any other
	 * tab counts as empty.
	 */
	private fun isExistFileContentSize(pos: Int): Boolean {
		var result = false
		if (pos == 0) {
			UsbFileManager.mAllList
			result = mAllAdapter.itemCount == 0
		} else {
			val dataList = when (pos) {
				1 -> UsbFileManager.mApkList
				2 -> UsbFileManager.mPhotoList
				3 -> UsbFileManager.mVideoList
				4 -> UsbFileManager.mMusicList
				else -> null
			}
			if (null == dataList || dataList.isEmpty()) {
				result = true
			}
		}
		return result
	}

	/**
	 * Tab values outside 0 to 4 leave the grid unchanged.
	 */
	fun switchTitleShow(pos: Int) {
		when (pos) {
			0 -> {
				showAllFileAdapter(UsbFileManager.mAllList, pos)
			}
			1 -> {
				showCommonFileAdapter(UsbFileManager.mApkList, pos)
			}
			2 -> {
				showCommonFileAdapter(UsbFileManager.mPhotoList, pos)
			}
			3 -> {
				showCommonFileAdapter(UsbFileManager.mVideoList, pos)
			}
			4 -> {
				showCommonFileAdapter(UsbFileManager.mMusicList, pos)
			}
		}
	}

	/**
	 * Turns the shared grid into the one-column All list. The empty view is updated only once the
	 * loading view is INVISIBLE.
	 */
	private fun <T> showAllFileAdapter(dataList: MutableList<T>, pos: Int) {
		if (mLoadingView != null && mLoadingView!!.visibility == View.INVISIBLE) {
			showEmptyView(dataList.isEmpty(), pos)
		}
		mContentGridView?.apply {
			mAllAdapter.setData(dataList)
			setNumColumns(1)
			adapter = mAllAdapter
			verticalSpacing = 0
			// The cast requires the grid's parent to be a FrameLayout.
			layoutParams = (layoutParams as FrameLayout.LayoutParams).apply {
				width = ScaleCalculator.getInstance().scaleWidth(1012)
				leftMargin = ScaleCalculator.getInstance().scaleWidth(72)
			}
			// Restores the row saved by checkPreviousPathData and moves focus into the list if it
			// has rows.
			if (mAllPrePosition >= 0) {
				setSelectedPosition(mAllPrePosition)
				switchGridView(3)
			}
			// Focus is requested and the saved row cleared only at the root, when the path stack
			// is empty.
			if ((mFilePathArray == null || mFilePathArray?.isEmpty() == true) && mAllPrePosition >= 0) {
				requestFocus()
				mAllPrePosition = -1
			}
		}
	}

	/**
	 * Pushes the current folder and selected row before listing item's folder. At the root the
	 * stack is empty, so the constructor's path goes first; after that, mPreviousItemPath is
	 * pushed.
	 */
	private fun showFileNextFiles(item: FileItemData) {
		if (null == mFilePathArray) {
			mFilePathArray = ArrayList()
		}
		mFilePathArray?.apply {
			// The first push stores the root path from the constructor. Later pushes store the
			// directory currently shown (mPreviousItemPath).
			if (isEmpty()) {
				add(path)
			} else {
				mPreviousItemPath?.let { add(it) }
			}
			val position = mContentGridView?.selectedPosition
			if (position != null) {
				mFilePosArray.add(position)
			}
		}
		val dataList = arrayListOf<FileItemData>()
		// dataList, filled by filterAllFileType for item.path, replaces the All list's data.
		UsbFileManager.filterAllFileType(item.path, dataList)
		// Cleared so the new folder opens without reusing a saved row.
		mAllPrePosition = -1
		updateAllFileContent(dataList)
		mPreviousItemPath = item.path
	}

	private fun showFilePreviousFiles(itemPath: String) {
		val dataList = arrayListOf<FileItemData>()
		UsbFileManager.filterAllFileType(itemPath, dataList)
		updateAllFileContent(dataList)
	}

	private fun updateAllFileContent(dataList: MutableList<FileItemData>) {
		showAllFileAdapter(dataList, 0)
	}

	/**
	 * Fills the right panel for the focused row. Only type 2 loads its icon from the file path,
	 * type 5 hides the size line, and an unlisted type keeps the previous icon.
	 */
	private fun showRightViewContent(item: FileItemData) {
		mAllRightView?.visibility = View.VISIBLE
		mRightName.text = item.title
		mRightSize.text = ctx.resources.getString(R.string.right_size) + item.size
		mRightTime.text = ctx.resources.getString(R.string.right_time) + item.modifyTime
		mRightSize.visibility = View.VISIBLE
		when (item.type) {
			0 -> {
				mRightIcon.loadLocalDefault(R.drawable.file_type_unknown_cover)
			}
			1 -> {
				mRightIcon.loadLocalDefault(R.drawable.file_type_apk_cover)
			}
			2 -> {
				mRightIcon.load(item.path, R.drawable.file_type_pic_cover)
			}
			3 -> {
				mRightIcon.loadLocalDefault(R.drawable.file_type_video_cover)
			}
			4 -> {
				mRightIcon.loadLocalDefault(R.drawable.file_type_music_cover)
			}
			5 -> {
				mRightSize.visibility = View.INVISIBLE
				mRightIcon.loadLocalDefault(R.drawable.file_type_dir_cover)
			}
		}
	}

	/**
	 * Restores the four-column grid layout and hides the right panel. Unlike the All list, it
	 * updates the empty view even while loading.
	 */
	private fun <T> showCommonFileAdapter(dataList: MutableList<T>, pos: Int) {
		showEmptyView(dataList.isEmpty(), pos)
		mLoadingView?.bringToFront()
		mLoadingView?.stopLoading()
		mContentGridView?.apply {
			mContentAdapter.setData(dataList)
			setGravity(Gravity.CENTER_HORIZONTAL)
			setNumColumns(COLUMNS)
			horizontalSpacing = ScaleCalculator.getInstance().scaleWidth(15)
			verticalSpacing = ScaleCalculator.getInstance().scaleHeight(15)
			adapter = mContentAdapter
			layoutParams = (layoutParams as FrameLayout.LayoutParams).apply {
				width = ViewGroup.LayoutParams.MATCH_PARENT
				height = ViewGroup.LayoutParams.MATCH_PARENT
				topMargin = ScaleCalculator.getInstance().scaleWidth(180)
				leftMargin = ScaleCalculator.getInstance().scaleWidth(80)
				rightMargin = ScaleCalculator.getInstance().scaleWidth(60)
			}
			mAllRightView?.visibility = View.GONE
		}
	}

	/**
	 * The empty view is inflated once and reused, so each call only changes its text and whether
	 * it is attached.
	 */
	private fun showEmptyView(isShow: Boolean, pos: Int) {
		val inflate = LayoutInflater.from(ctx)
		if (mEmptyView == null) {
			mEmptyView = inflate.inflate(R.layout.empty_view, parent, false)
		}
		mEmptyView?.apply {
			val emptyIcon = findViewById<ImageView>(R.id.empty_icon)
			val emptyTitle = findViewById<TextView>(R.id.empty_title)
			emptyIcon.loadLocalDefault(R.drawable.ic_empty_pic, false)
			// file_empty needs an entry for each tab index passed in, 0 to 4.
			val title = ctx.resources.getStringArray(R.array.file_empty)[pos]
			emptyTitle.text = title
			// Inflating with parent as root gives it parent's LayoutParams type, which is
			// FrameLayout.LayoutParams only when parent is a FrameLayout.
			layoutParams = (layoutParams as FrameLayout.LayoutParams)
					.apply {
						gravity = Gravity.CENTER
					}
			if (isShow) {
				// Inside apply, parent is the empty view's own parent. So it is added only when
				// detached and removed only when attached, and addView on an attached view would
				// throw.
				if (null == parent) {
					this@FileStoragePresenter.parent.addView(mEmptyView)
				}

			} else {
				if (parent != null) {
					this@FileStoragePresenter.parent.removeView(mEmptyView)
				}
			}
		}
	}
}
