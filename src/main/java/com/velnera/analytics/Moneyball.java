/*
 * Public static entry point for the analytics library. init sets up MMKV, syncs time and geo data
 * in the main process only, and fills DeviceInfo, AppInfo and the MbQueue singleton, in that
 * order. When session tracking is on, it also registers ActivityMonitor. onEvent runs any
 * interceptors on the caller's thread, then formats the event with EventFormatter and pushes it to
 * MbQueue. The other methods forward to MbQueue, DeviceInfo, AppInfo or MbLogger.
 */
package com.velnera.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.velnera.analytics.intercept.Interceptor;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Moneyball {
	/**
	 * Set by init; onAppActive does nothing while it is false.
	 */
	private static boolean sUseASession;

	public static void init(Application application, String uuid, String appId, String channel) {
		// With null url and ipInfoUrl, the queue falls back to its default upload URL; session
		// tracking is on.
		init(application, uuid, appId, channel, null, null,null, true,null);
	}

	public static void init(Application application, String uuid, String appId, String channel,String url, String ipInfoUrl,Map<String,String> headerParams,
							boolean useASession, MMKV.LibLoader libLoader) {

		sUseASession = useASession;
		MMKV.initialize(application, libLoader);
		//首次初始化
		if (MbUtils.isMainProcess(application)) {
			DeviceInfo.syncTimeAndGeo(ipInfoUrl);
		}
		DeviceInfo.setUUID(uuid);
		AppInfo.init(application, appId, channel);
		// The queue is set up after AppInfo and DeviceInfo so that later uploads can read their
		// values.
		MbQueue.getInstance().init(application,url,headerParams);

		if (sUseASession) {
			application.registerActivityLifecycleCallbacks(new ActivityMonitor());
		}
	}

	/** 对IP相关信息重新初始化，该方法本质上是同步IP等信息
	 * @param context 上下文
	 * @param ipInfoUrl ip信息地址
	 */
	public static void initIpInfo(Context context,String ipInfoUrl){
		if (MbUtils.isMainProcess(context)) {
			DeviceInfo.syncTimeAndGeo(ipInfoUrl);
		}
	}
	
	/**
	 * 动态设置URL接口
	 * @param url 上传地址
	 */
	public static void setRequestUrl(String url){
		MbQueue.getInstance().setRequestUrl(url);
	}

	/**
	 * 添加拦截器
	 * @param interceptorArrayList 拦截器集合
	 */
	public static void setInterceptorArrayList(ArrayList<Interceptor> interceptorArrayList){
		MbQueue.getInstance().setInterceptorArrayList(interceptorArrayList);
	}

	public static void setDebuggable(boolean debuggable) {
		if (debuggable) {
			// VERBOSE logs everything, while ERROR keeps only error logs.
			MbLogger.setLevel(Log.VERBOSE);
		} else {
			MbLogger.setLevel(Log.ERROR);
		}
	}

	public static void setQueueSize(int uploadSize, int cacheSize) {
		MbQueue.getInstance().setQueueSize(uploadSize, cacheSize);
	}

	public static void syncDiffTime(long diff) {
		DeviceInfo.syncDiffTime(diff);
	}

	public static void setUID(String uid) {
		AppInfo.setUID(uid);
	}

	public static void onAppActive(String uid) {
		if (sUseASession) {
			// 激活时先上传一次缓存数据
			dump();

			AppInfo.setUID(uid);
			// The UID is set before the session manager is notified with the same value.
			AppSessionManager.getInstance().onActive(uid);
		}
	}

	public static void onEvent(String eventId, Map<String, Object> properties) {
		// A null map sends the bare event (id and tm). Interceptors run before the empty check, so
		// one can drop an event by emptying properties.
		if (properties == null) {
			MbQueue.getInstance().push(EventFormatter.build(eventId, new HashMap<String, Object>()));
			return;
		}
		// The chain only runs when interceptors exist, and it may edit properties before the empty
		// check below.
		if (!MbQueue.getInstance().getInterceptorArrayList().isEmpty()){
			MbQueue.getInstance().getInterceptorChain(eventId,properties);
		}
		//如果参数集合为空，直接丢弃
		if (properties.isEmpty()){
			MbLogger.d("放弃这一条");
			return;
		}
		MbQueue.getInstance().push(EventFormatter.build(eventId, properties));
	}

	public static void dump() {
		MbQueue.getInstance().dump();
	}

	/**
	 * 添加请求头部
	 * @param customeHeader 待添加的头
	 */

	public static void addHeaders(Map<String,String> customeHeader){
		MbQueue.getInstance().addHeaders(customeHeader);
	}

	/**
	 * 添加请求头部
	 * @param value 待添加的值
	 */
	public static void addHeader(String key,String value){
		MbQueue.getInstance().addHeader(key,value);
	}
	
}
