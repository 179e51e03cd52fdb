package com.cytavel.launcher.host

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.BroadcastReceiver
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.android.internal.policy.DecorView
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.player.LiveTvPlayerService
import com.cytavel.system.wifi.scanResult
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap

/**
 * Plays Android's part for a run or a test: starts the intent it is given as Android would (an
 * activity of the manifest, a broadcast to the manifest's receivers, or a service), presses remote
 * keys on the window in front, follows the activities that the program starts and finishes, and
 * describes what is on screen. Its user has agreed to the privacy agreement unless [agreed] is false
 * (a fresh device).
 */
class TvHost(agreed: Boolean = true) {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()

    /** Intents for activities that are not the program's own (another app would open them). */
    val outside = ArrayList<Intent>()

    val top: Activity? get() = stack.lastOrNull()?.get()

    init {
        // A television has no touch screen, so its windows are never in touch mode: any focusable
        // view (a dialog's buttons too) can take the focus, and a new window gets a default focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The TV holds what the manifest declares for its built-in launcher, asking nothing at run time.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            ?.let { shadowOf(app).grantPermissions(*it) }
        if (agreed) SettingsDataStore().setAgreement(true)
        // The Wi-Fi networks around the TV, as its scan finds them.
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setScanResults(listOf(scanResult("Garage", "[WPA2-PSK-CCMP][ESS]", -55), scanResult("Guest", "[ESS]", -75)))
        // Android gives every installed package an icon (its own or the default one).
        app.packageManager.getInstalledPackages(0).forEach { giveIcon(it.packageName) }
        // An earlier run's screen is gone: its surfaces are taken back.
        surfaced.toList().forEach { surfaced.remove(it); surface(it, false) }
    }

    private fun giveIcon(pkg: String) =
        shadowOf(app.packageManager).setApplicationIcon(pkg, app.getDrawable(android.R.drawable.sym_def_app_icon))

    /**
     * Installs another app as the device would have it: a launcher activity, a label and an icon.
     * With added = true, Android then tells the apps (PACKAGE_ADDED), as at the end of an install.
     */
    fun install(pkg: String, label: String = pkg, versionCode: Int = 1, added: Boolean = false, system: Boolean = false): TvHost {
        val info = PackageInfo().apply {
            packageName = pkg
            versionName = "$versionCode.0"
            longVersionCode = versionCode.toLong()
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                flags = ApplicationInfo.FLAG_INSTALLED or (if (system) ApplicationInfo.FLAG_SYSTEM else 0)
                sourceDir = "/data/app/$pkg/base.apk"
            }
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(info)
        val activity = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        })
        giveIcon(pkg)
        if (added) start(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")), broadcast = true)
        return this
    }

    /**
     * A USB disk holding the files in [dir], as StorageManager reports a mounted removable volume;
     * [insert] also sends MEDIA_MOUNTED, as Android does when the disk is plugged in.
     */
    fun usb(dir: File, insert: Boolean = false): TvHost {
        val volume = StorageVolumeBuilder("usb-${dir.name}", dir, "USB ${dir.name}", Process.myUserHandle(),
            Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        return if (insert) start(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(dir)), broadcast = true) else this
    }

    /**
     * Lets [millis] of the device's clock pass (delayed posts fall due) while the display draws the
     * window in front every frame for the first two seconds (scrolls and page changes run their
     * course), then settles.
     */
    fun later(millis: Long): TvHost {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        while (left > 0 && millis - left < 2000) {
            looper.idleFor(Duration.ofMillis(minOf(left, 16L)))
            window?.takeIf { it.width > 0 && it.height > 0 }?.let { root ->
                val frame = this.frame?.takeIf { it.width == root.width && it.height == root.height }
                    ?: Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { this.frame = it }
                root.draw(Canvas(frame))
            }
            left -= 16L
        }
        if (left > 0) looper.idleFor(Duration.ofMillis(left))
        return settle()
    }

    private var frame: Bitmap? = null

    /** The activity in front is made anew from its saved state, as after a configuration change. */
    fun recreate(): TvHost {
        stack.last().recreate()
        return settle()
    }

    /** Another app's service, here a stand-in of [cls], bound as the device would bind [component]. */
    fun <T : Service> serve(component: ComponentName, cls: Class<T>): T {
        val service = Robolectric.setupService(cls)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(component), component, service.onBind(Intent().setComponent(component)))
        return service
    }

    /**
     * The live-TV app that the server's first tile promotes, installed with its player service (a
     * stand-in), whose channel list holds two channels.
     */
    fun liveTv(versionCode: Int = 200): LiveTvPlayerService {
        install(LIVE_TV, "演示直播", versionCode)
        return serve(ComponentName(LIVE_TV, "$LIVE_TV.PlayService"), LiveTvPlayerService::class.java).apply {
            channels += listOf("kb-cctv1#1", "kb-cctv5#3")
        }
    }

    fun start(intent: Intent, broadcast: Boolean = false, service: Boolean = false): TvHost {
        when {
            broadcast -> {
                app.sendBroadcast(intent)
                // Robolectric registers the manifest's receivers by their actions alone, so an
                // intent with data (file:, package:) reaches none of them; Android matches the
                // whole filter, as the package manager does.
                if (intent.data != null) app.packageManager.queryBroadcastReceivers(intent, 0)
                    .map { it.activityInfo }.filter { it.packageName == app.packageName }
                    .forEach { (Class.forName(it.name).newInstance() as BroadcastReceiver).onReceive(app, intent) }
            }
            service -> {
                val cls = Class.forName(resolveService(intent).className)
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(cls as Class<android.app.Service>, intent).create().startCommand(0, 1)
            }
            else -> launch(intent)
        }
        settle()
        return this
    }

    private fun resolveService(intent: Intent): ComponentName =
        intent.component ?: app.packageManager.resolveService(intent, 0)!!.serviceInfo.let {
            ComponentName(it.packageName, it.name)
        }

    private fun launch(intent: Intent) {
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let {
            ComponentName(it.packageName, it.name)
        }
        val cls = component?.takeIf { it.packageName == app.packageName }?.let {
            runCatching { Class.forName(it.className) }.getOrNull()
        }
        if (cls == null) {
            outside.add(intent)
            return
        }
        stack.lastOrNull()?.let { runCatching { it.pause().stop() } }
        @Suppress("UNCHECKED_CAST")
        stack.add(Robolectric.buildActivity(cls as Class<Activity>, intent).setup())
    }

    /**
     * Lets the main thread and the program's background work run for [millis] (the main thread's
     * clock going on with them), following started and finished activities.
     */
    fun settle(millis: Long = 400): TvHost {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            giveSurfaces()
            var next = shadowOf(app).nextStartedActivity
            while (next != null) {
                launch(next)
                next = shadowOf(app).nextStartedActivity
            }
            while (stack.isNotEmpty() && stack.last().get().isFinishing) {
                runCatching { stack.removeAt(stack.size - 1).pause().stop().destroy() }
                stack.lastOrNull()?.let { runCatching { it.restart().resume() } }
            }
            Thread.sleep(20)
            // The device's clock runs on while the host waits, so that delayed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    /** The windows that the program adds through the WindowManager (overlays), beside its activities'. */
    fun overlays(): List<View> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.map { wm.getRootView(it) }.filter { it.context !is Activity && it !is DecorView }
    }

    /**
     * Gives each SurfaceView that comes on screen its surface, and takes it back when the view
     * leaves, as the device's compositor does.
     */
    private fun giveSurfaces() {
        val wm = WindowManagerGlobal.getInstance()
        wm.viewRootNames.map { wm.getRootView(it) }.forEach { root ->
            walk(root, 0) { v, _ -> if (v is SurfaceView && v.isShown && surfaced.add(v)) surface(v, true) }
        }
        surfaced.filter { !it.isShown }.forEach { surfaced.remove(it); surface(it, false) }
    }

    private fun surface(view: SurfaceView, created: Boolean) {
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.toList().forEach { if (created) it.surfaceCreated(holder) else it.surfaceDestroyed(holder) }
    }

    private val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private val window: View? get() = dialog?.window?.decorView ?: top?.window?.decorView

    fun press(vararg keys: String): TvHost {
        keys.forEach { press(KeyEvent.keyCodeFromString("KEYCODE_" + it.trim().uppercase())) }
        return this
    }

    fun press(code: Int): TvHost = key(code).settle()

    /**
     * Presses [key], then runs the main thread one message at a time until [done] holds (up to
     * [millis]): to see what the program shows only for a moment.
     */
    fun pressUntil(key: String, millis: Long = 5000, done: () -> Boolean): Boolean {
        key(KeyEvent.keyCodeFromString("KEYCODE_$key"))
        val end = System.currentTimeMillis() + millis
        val looper = shadowOf(Looper.getMainLooper())
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        return true
    }

    private fun key(code: Int): TvHost {
        // Through the window's view root, as the device's input does, so that an unhandled
        // D-pad key moves the focus.
        val root = window?.viewRootImpl ?: return this
        if (window?.hasWindowFocus() != true) {
            // The window in front has the input focus, as the window manager gives it.
            root.windowFocusChanged(true)
            shadowOf(Looper.getMainLooper()).idle()
        }
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = android.os.SystemClock.uptimeMillis()
            root.dispatchInputEvent(KeyEvent(now, now, action, code, 0))
            if (action == KeyEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }

    fun focused(): View? = window?.findFocus()

    /** The texts of the visible views in front, in layout order. */
    fun texts(): List<String> = ArrayList<String>().also { list ->
        window?.let { walk(it, 0) { v, _ -> if (v is TextView && v.text.isNotEmpty()) list.add(v.text.toString()) } }
    }

    fun screen(): String = buildString {
        append("activity: ").append(top?.javaClass?.name).append('\n')
        dialog?.let { append("dialog: ").append(it.javaClass.name).append('\n') }
        window?.let { root ->
            walk(root, 0) { v, depth ->
                val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
                val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }
                if (id != null || text != null) {
                    append("  ".repeat(depth)).append(v.javaClass.simpleName)
                    id?.let { append(" #").append(it) }
                    text?.let { append(" \"").append(it.toString().replace('\n', ' ')).append('"') }
                    if (v.isFocused) append(" [focused]")
                    append('\n')
                }
            }
        }
        append("focused: ").append(focused()?.let { describe(it) }).append('\n')
        if (outside.isNotEmpty()) append("left the program: ").append(outside.last()).append('\n')
    }

    private fun describe(v: View): String {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        return v.javaClass.simpleName + (id?.let { " #$it" } ?: "")
    }

    private fun walk(v: View, depth: Int, visit: (View, Int) -> Unit) {
        if (v.visibility != View.VISIBLE) return
        visit(v, depth)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1, visit)
    }

    fun savePng(file: File): Boolean = runCatching {
        val root = window ?: return false
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.getOrDefault(false)

    companion object {
        /** The SurfaceViews on screen that have their surface. */
        private val surfaced = Collections.newSetFromMap(WeakHashMap<SurfaceView, Boolean>())

        private const val LIVE_TV = "com.fengyun.live"

        /** A 1080p television screen, its language set to Chinese. */
        const val TV = "zh-rCN-w1920dp-h1080dp-land-television-mdpi"

        /** The HOME intent that Android sends at start. */
        fun home(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

        /**
         * An intent from words as `am start` takes them: a component (pkg/.Class) or an action, then
         * -a ACTION, -c CATEGORY, -d URI, -n COMPONENT, -e/--es KEY VALUE, --ei KEY INT, --ez KEY BOOL.
         */
        fun parse(spec: String, packageName: String): Intent {
            if (spec.isBlank()) return home()
            val words = spec.trim().split(Regex("\\s+"))
            val intent = Intent()
            var i = 0
            fun component(s: String) {
                val (pkg, cls) = if (s.contains('/')) s.substringBefore('/') to s.substringAfter('/') else packageName to s
                intent.component = ComponentName(pkg, if (cls.startsWith('.')) pkg + cls else cls)
            }
            while (i < words.size) {
                when (val w = words[i++]) {
                    "-a" -> intent.action = words[i++]
                    "-c" -> intent.addCategory(words[i++])
                    "-d" -> intent.data = Uri.parse(words[i++])
                    "-n" -> component(words[i++])
                    "-e", "--es" -> intent.putExtra(words[i++], words[i++])
                    "--ei" -> intent.putExtra(words[i++], words[i++].toInt())
                    "--ez" -> intent.putExtra(words[i++], words[i++].toBoolean())
                    else -> if (w.contains('/') || w.startsWith('.')) component(w) else intent.action = w
                }
            }
            return intent
        }
    }
}
