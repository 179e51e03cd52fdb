package com.cytavel.launcher.global.router

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import androidx.fragment.app.Fragment

import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.lib.core.app.AnonyContext
import com.cytavel.log.Logger

import java.util.Locale

object UriResolver {

    const val DEFAULT_TRACKFROM = "全局匿名协议执行"

    const val HOST_PKGSTARTUP = "pkgstartup"
    const val HOST_SYSTEM = "system"

    const val PATH_ACTION = "action"
    const val PATH_CLEANUP_QUICKLY = "cleanup_quick" //一键加速

    const val PARAM_PKGNAME = "pkgname"
    const val PARAM_CLASSNAME = "classname"
    const val PARAM_TRACKFROM = "trackfrom"

    private const val SCHEMA = "cytavel"

    private const val TAG = "UriResolver"

    /**
     * Only the scheme check reads this. newAction and the intent action are built from SCHEMA and
     * do not follow changes to it.
     */
    var schema = "$SCHEMA"

    private var schemaFull = "$SCHEMA://"

    private var action = "$SCHEMA.intent.action.VIEW"

    @JvmStatic
    operator fun invoke(ctx: Context, action: String): Boolean {
        // The cast picks the AnonyContext overload, so an existing AnonyContext is not wrapped
        // again.
        if (ctx is AnonyContext) return invoke(ctx as AnonyContext, action)
        return invoke(AnonyContext.new(ctx), action)
    }

    @JvmStatic
    operator fun invoke(fragment: Fragment, action: String): Boolean {
        if (fragment is AnonyContext) return invoke(fragment as AnonyContext, action)
        return invoke(AnonyContext.new(fragment), action)
    }

    @JvmStatic
    operator fun invoke(ctx: AnonyContext, action: String): Boolean {

        log(Log.INFO, "Action：开始处理协议:$action")

        val transAction = transformInvokeAction(action)

        log(Log.INFO, "Action：协议转换结果:$action")

        val uri = Uri.parse(transAction)

        // Only URIs with the current schema try an activity first; any other scheme, or an
        // internal URI no activity accepts, goes to a URI handler.
        if (uri.scheme == this.schema) {

            log(Log.DEBUG, "Action：内部协议")

            val actionIntent = newActionIntent(uri)
            if (isActionIntent(actionIntent)) {
                log(Log.DEBUG, "Action：找到Intent协议，跳转意图")
                ctx.startActivity(actionIntent)
                return true
            }

            return invokeAsAction(ctx, uri)
        }

        return invokeAsAction(ctx, uri)
    }

    @JvmStatic
    fun newAction(host: String, path: String?, vararg param: Pair<String, String>): String {

        val action = StringBuilder()

        //schema
        action.append(schemaFull).append(host)

        if (!path.isNullOrEmpty()) {
            action.append(path)
        }

        if (param.isNotEmpty())
            action.append(param.joinToString(prefix = "?", separator = "&") {
                "${it.first}=${it.second}"
            })

        return action.toString()

    }

    /**
     * Falls back to the default when trackfrom is missing or empty.
     */
    fun getTrackFrom(uri: Uri, defIfNullOrEmpty: String = DEFAULT_TRACKFROM): String {
        val queryParameter = uri.getQueryParameter(PARAM_TRACKFROM)
        return if (queryParameter.isNullOrEmpty()) defIfNullOrEmpty else queryParameter
    }

    private fun transformInvokeAction(action: String): String {
        //todo 处理外部到内部功能协议的字段转换，带逻辑
        return action
    }

    private fun invokeAsAction(ctx: AnonyContext, uri: Uri): Boolean {
        log(Log.DEBUG, "Action：执行命令")

        val host = uri.host

        val hostLower = host?.toLowerCase(Locale.getDefault()) ?: ""

        // A null or empty host cannot select a handler, so invoke throws here instead of returning
        // false.
        if (hostLower.isEmpty()) {
            throw IllegalArgumentException("Action：无法执行（action=$uri）")
        }

        val uriHandler = UriHandlerFactory.getOrPut(uri)

        return uriHandler.handle(ctx, uri)
    }

    // 带 TAG 前缀输出日志
    private fun log(priority: Int, msg: String) {
        // Messages below the Logger threshold are not written.
        if (Logger.isLoggable(priority)) {
            XLog.log(priority, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
        }
    }

    /**********************************************************************/
    /** intent解析逻辑                                                      *****/
    /**********************************************************************/

    @JvmStatic
    private fun newActionIntent(uri: Uri): Intent {
        return Intent(action, uri)
    }

    private fun isActionIntent(intent: Intent): Boolean {
        val equals = intent.action == this.action
        if (equals.not()) return false
        // Only activities declaring CATEGORY_DEFAULT count, since startActivity needs that
        // category to resolve an implicit intent.
        val activities = App.instance.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return activities.isNotEmpty()
    }

}
