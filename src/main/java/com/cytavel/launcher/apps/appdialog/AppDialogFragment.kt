/*
 * Draws a copy of an app tile over the rectangle the caller passes, enlarged by 1.12, and opens a
 * column of up to four action buttons beside it. The tile's icon and name come from an
 * installed-app entry or from a network app record. With neither, and a HomeAppData scene, it
 * shows an add icon instead. The type picks the buttons: drawer and fast-launch apps get fixed
 * labels handled by id in onClick, while home apps get labels from AppDialogBiz handled by text in
 * onHomeMenuClick. Most actions go to the callback set by setAppActionCallback, but uninstall runs
 * here on a background thread; callers must set the callback, mSceneExtra and mScenePosition
 * before the view is built, since initView reads them once.
 */
package com.cytavel.launcher.apps.appdialog

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.apps.Frame
import com.cytavel.launcher.base.BaseDialogFragment
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.pkginstaller.InstallManager
import com.velnera.uicompat.scale.ScaleCalculator

import kotlin.concurrent.thread

/**
 * positionX, positionY, width and height become margins and size in the dialog's layout; appId is
 * the package name used for tracking, uninstall and details, and type is one of the TYPE_
 * constants.
 */
class AppDialogFragment(
    private val positionX: Int,
    private val positionY: Int,
    private val width: Int,
    private val height: Int,
    private val appId: String?,
    private val type: Int,
    private var fromName: String? = ""
) : BaseDialogFragment(), View.OnClickListener {
    /**
     * Null until setAppActionCallback; every use goes through ?. or as?, so an action with no
     * callback does nothing.
     */
    private var appActionCallback: OnAppActionCallback? = null
    /**
     * Scaled gap for placing the menu: it pulls the menu's left edge back over the tile and,
     * doubled, sets how far below the tile's top the menu starts.
     */
    val DISTANCE = ScaleCalculator.getInstance().scaleWidth(30)

    /**
     * When both are set, initView draws from mAppItem, because the mAppData branch runs only while
     * mAppItem is null.
     */
    private var mAppData: AppData? = null
    private var mAppItem: AppManager.AppInfo? = null

    /**
     * Read only in initView: for TYPE_HOME_APP it is cast to HomeAppData, so it must be one before
     * the view is created or the cast throws; mScenePosition is passed along with it to
     * AppDialogBiz.
     */
    internal var mSceneExtra: Any? = null
    internal var mScenePosition: Int = -1

    companion object {
        const val TAG = "AppDialogFragment"

        const val TYPE_HOME_APP = 0 // 桌面上的app
        const val TYPE_ALL_APP = 1 // 抽屉里的app
        const val TYPE_FAST_APP = 2 // 快速启动位置的app
    }

    init {
        //弹窗样式和主题
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
    }

    /** For the system, which makes a shown dialog anew after a configuration change; see onCreate. */
    constructor() : this(0, 0, 0, 0, null, TYPE_HOME_APP)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made anew by the system (a configuration change or a restored process), it has lost
        // its app, place and action callback: it closes, and the page shows it again when asked.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * appId becomes the installed app's package name and fromName its label; initView then takes
     * its icon from the package manager.
     */
    constructor(frame: Frame, app: AppManager.AppInfo, type: Int): this(
        frame.x, frame.y, frame.width, frame.height, app.pkgName, type
    ){
        this.mAppItem = app
        this.fromName = app.name
    }

    /**
     * appData may be null, leaving appId null, which sends drawer clicks in onClick to their else
     * branches or to no action.
     */
    constructor(frame: Frame, appData: AppData?, type: Int): this(
        frame.x, frame.y, frame.width, frame.height, if(appData != null) appData.pkg else null, type
    ){
        this.mAppData = appData
        this.fromName = appData?.name
    }

    fun setAppActionCallback(appActionCallback: OnAppActionCallback) {
        this.appActionCallback = appActionCallback
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_app_info_layout, null)

        // initView runs inside onCreateView, so every field it reads must already be set when the
        // dialog builds its view.
        initView(view)

        return view
    }

    /**
     * Renders at the drawable's intrinsic size into a new ARGB bitmap; a drawable reporting no
     * intrinsic size (-1, as colour drawables do) makes createBitmap throw.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return bitmap
    }

    fun initView(view: View) {
        // 伪造app显示
        val fakeAppLayout = view.findViewById<FrameLayout>(R.id.item_app)
        val appIconIv = view.findViewById<ImageView>(R.id.iv_test_icon)//app icon
        val appNameTv = view.findViewById<TextView>(com.velnera.zhuomian.R.id.tv_name)//app name

        val viewBgFoucs = view.findViewById<View>(R.id.view_bg_foucs)
        val leftIv = view.findViewById<ImageView>(R.id.iv_left_arrow)
        val rightIV = view.findViewById<ImageView>(R.id.iv_right_arrow)
        val vshadow = view.findViewById<View>(com.velnera.zhuomian.R.id.vshadow)

        vshadow.visibility = View.GONE
        viewBgFoucs.visibility = View.GONE

        val fakeAppLayoutParam =
            fakeAppLayout.layoutParams as FrameLayout.LayoutParams
        // 按1.12倍放大的一半补偿偏移
        fakeAppLayoutParam.leftMargin = (positionX + width * 0.12F / 2).toInt()
        fakeAppLayoutParam.topMargin = (positionY + height * 0.12F / 2).toInt()
        fakeAppLayoutParam.width = width
        fakeAppLayoutParam.height = height

        fakeAppLayout.layoutParams = fakeAppLayoutParam
        // 伪造app有放大
        fakeAppLayout.post {
            fakeAppLayout.scaleX = 1.12F
            fakeAppLayout.scaleY = 1.12F
        }

        //添加app到格子app
        if(mAppItem == null && mAppData == null && mSceneExtra is HomeAppData){
            appIconIv.setImageResource(if(SettingsDataStore.isSimpleVer()) R.drawable.ic_app_add_sample_ver else R.drawable.ic_app_add)
        }


        //find装的app
        if(mAppItem != null){
            //将ApplicationInfo转化为Drawable
            val drawable =
                App.instance.packageManager.getApplicationIcon(
                    mAppItem!!.pkgName!!
                )

            //Drawable转为Bitmap
            val bitmap = drawableToBitmap(drawable)
            //Bitmap转为Icon
            appIconIv.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 200, 200, false))
            appNameTv.text = mAppItem!!.name
        }

        if(mAppItem == null && mAppData != null){
            //使用app中数据的app
            val fixedRadius = ScaleCalculator.getInstance().scaleHeight(resources.getDimensionPixelSize(R.dimen.p_40))

            //load icon
            context?.run {
                ImageLoader.displayNetworkImage(this, mAppData?.ic, null, appIconIv){
                    it.transform(RoundedCorners(fixedRadius))
                }
            }
            appNameTv.text = mAppData!!.name
        }



        val screenWidth = ScaleCalculator.getInstance().screenWidth
        val screenHeight = ScaleCalculator.getInstance().screenHeight

        val llMenuList = view.findViewById<LinearLayout>(R.id.app_action_container)
        val linearLayoutParam =
            llMenuList.layoutParams as FrameLayout.LayoutParams

        linearLayoutParam.leftMargin = positionX + fakeAppLayoutParam.width - DISTANCE
        // 右方显示不下，改为左方显示
        if(linearLayoutParam.leftMargin + ScaleCalculator.getInstance().scaleWidth(252) >= screenWidth){
            linearLayoutParam.leftMargin = positionX - ScaleCalculator.getInstance().scaleWidth(252) / 2 - 2 * DISTANCE
            leftIv.visibility = View.VISIBLE
            rightIV.visibility = View.INVISIBLE
        }else{
            leftIv.visibility = View.INVISIBLE
            rightIV.visibility = View.VISIBLE
        }
        // The menu starts two DISTANCEs below the tile's top and takes the tile's width.
        linearLayoutParam.topMargin = positionY + (DISTANCE * 2)
        linearLayoutParam.width  = width

        val appAction1: Button = llMenuList.findViewById(R.id.app_action1)
        val appAction2 : Button = llMenuList.findViewById(R.id.app_action2)
        val appAction3 = llMenuList.findViewById<Button>(R.id.app_action3)
        val appAction4 = llMenuList.findViewById<Button>(R.id.app_action4)
        // Buttons keep their inflated text and visibility unless a branch changes them; a type
        // outside the three constants leaves all four as inflated with no listeners.
        when (type) {
            TYPE_ALL_APP -> {
                appAction1.setText(R.string.app_top)
                appAction2.setText(R.string.app_uninstall)
                appAction3.visibility = View.GONE
                appAction4.setText(R.string.app_move)
                appAction4.visibility = View.VISIBLE

                appAction1.setOnClickListener(this)
                appAction2.setOnClickListener(this)
                appAction3.setOnClickListener(this)
                appAction4.setOnClickListener(this)
            }
            // action4 keeps its inflated text and visibility here, and onClick does nothing for it
            // with this type, since that branch needs TYPE_ALL_APP.
            TYPE_FAST_APP -> {
                appAction1.setText(R.string.app_replace)
                appAction2.setText(R.string.app_remove)
                appAction3.visibility = View.GONE
                appAction1.setOnClickListener(this)
                appAction2.setOnClickListener(this)
                appAction3.setOnClickListener(this)
                appAction4.setOnClickListener(this)
            }
            TYPE_HOME_APP -> {
                val context = requireContext()
                // 获取menu
                val menus = AppDialogBiz.getHomeAppDialogMenus(context, mSceneExtra as HomeAppData, mScenePosition)
                val appBuins = arrayOf(appAction1, appAction2, appAction3, appAction4)
                // 处理menu
                repeat(appBuins.size){
                    val bu = appBuins[it]
                    val value = menus.getOrNull(it)

                    if(value.isNullOrEmpty()){
                        bu.visibility = View.GONE
                    }else {
                        bu.visibility = View.VISIBLE
                        bu.text = value
                        // Home buttons bypass onClick, so neither Tracker.onClick nor the id-based
                        // routing runs for them.
                        bu.setOnClickListener { v -> onHomeMenuClick(v) }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Picks the action by comparing the button's text with string resources, so a label matching
     * none of replace, remove or restore does nothing. Restore runs only if the callback also
     * implements OnAppActionCallback2, and any exception is printed rather than thrown.
     */
    private fun onHomeMenuClick(v: View) {
        try {
            val text : CharSequence? = (v as? TextView)?.text


            if(text.isNullOrEmpty()){//为空
                return
            }


            if(text == getString(R.string.app_replace)){
                appActionCallback?.onReplace()
            }else if(text == getString(R.string.app_remove)){
                appActionCallback?.onRemove()
            }else if(text == getString(R.string.app_restore)){
                //恢复本地
                val callback2 = appActionCallback as? OnAppActionCallback2
                callback2?.onRestore(this)
                TeaTrack.onEvent("apprecover_click")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * For the drawer type the actions also need appId; without it, action1 and action2 fall back
     * to replace and remove.
     */
    override fun onClick(v: View?) {
        Tracker.onClick(v)
        when (v?.id) {
            R.id.app_action1 -> {
                if (type == TYPE_ALL_APP && appId != null) {
                    appActionCallback?.onTop()
                    val params = mutableMapOf<String, Any?>("appName" to fromName)
                    params["appPkg"] = appId
                    TeaTrack.trackNewAppEvent("app_top", params)
                } else {
                    appActionCallback?.onReplace()
                }
            }
            R.id.app_action2 -> {
                if (type == TYPE_ALL_APP && appId != null) {
                    val params = mutableMapOf<String, Any?>("appName" to fromName)
                    params["appPkg"] = appId
                    TeaTrack.trackNewAppEvent("app_delete", params)
                    // Uninstall runs on a new thread and this method does not close the dialog.
                    thread {
                        InstallManager.uninstallApp(App.instance, appId, true)
                    }
                } else {
                    appActionCallback?.onRemove()
                }
            }
            R.id.app_action3 -> {
                if (type == TYPE_ALL_APP && appId != null) {
                    AppManager.gotoAppDetail(pkgName = appId)
                    // Unlike top and delete, these events log only mAppItem's name, which is null
                    // for dialogs built from AppData.
                    val params = mutableMapOf<String, Any?>("appName" to mAppItem?.name)
                    TeaTrack.trackNewAppEvent("app_details", params)
                }
            }
            R.id.app_action4 -> {
                if (type == TYPE_ALL_APP && appId != null) {
                    appActionCallback?.onMove()
                    val params = mutableMapOf<String, Any?>("appName" to mAppItem?.name)
                    TeaTrack.trackNewAppEvent("app_move", params)
                }
            }
        }
    }

    /**
     * Which method fires depends on type and button, as routed by onClick and onHomeMenuClick.
     */
    interface OnAppActionCallback {
        fun onReplace()
        fun onRemove()
        fun onTop()
        fun onMove()
    }

    /**
     * Used only for the restore label; onRestore receives the dialog itself.
     */
    interface OnAppActionCallback2 : OnAppActionCallback{
        //恢复
        fun onRestore(dialog: DialogFragment)
    }
}
