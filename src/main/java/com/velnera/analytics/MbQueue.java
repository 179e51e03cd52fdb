/*
 * Buffers analytics event strings in MbDatabase and sends them as one HTTP POST batch. init must
 * run first: it starts the executor and database and stores the application context, upload URL
 * and custom headers, and push and dump do nothing until then. push queues a PushTask that stores
 * the event and schedules an UploadTask once enough rows are stored, while dump schedules an
 * UploadTask directly. The URL, batch size and header map are static and shared by all tasks.
 */
package com.velnera.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.github.kevinsawicki.http.HttpRequest;

import com.velnera.analytics.intercept.Interceptor;
import com.velnera.analytics.intercept.RealDealChain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class MbQueue {

	public  static final int CACHE_QUEUE_SIZE_THRESHOLD = 100;

	/**
	 * Default batch trigger: an upload is scheduled once 5 or more rows are stored.
	 */
	private static final int UPLOAD_QUEUE_SIZE_THRESHOLD = 5;

	private static final String DEFAULT_UPLOAD_URL = "http://analytics.example/desktop";

	private static final MbQueue sInstance = new MbQueue();

	private Context mContext;

	/**
	 * Tasks copy this value when they are built, so setRequestUrl only affects tasks created after
	 * the call.
	 */
	private static String sUrl;

	public static int sCacheSize = CACHE_QUEUE_SIZE_THRESHOLD;
	private static int sUploadSize = UPLOAD_QUEUE_SIZE_THRESHOLD;

	private ArrayList<Interceptor> interceptorArrayList = new ArrayList<>();

	private MbQueue() {}

	public static MbQueue getInstance() {
		return sInstance;
	}



	/**
	 * UploadTask keeps a reference to this same map, not a copy, so headers added later still
	 * reach pending uploads; it is read under the sInstance lock, which addHeader and addHeaders
	 * also hold.
	 */
	private static Map<String,String> customeHeader = null;

	/**
	 * The executor and database are set up before the context is stored, so push cannot queue work
	 * before they are ready; only the application context is kept, so an Activity passed in is not
	 * retained.
	 */
	public void init(Context context, String url, Map<String,String> headers) {
		MbExecutor.getInstance().init();
		MbDatabase.getInstance().init();
		mContext = context.getApplicationContext();
		// URL 无效时需要设置为默认值，否则直接使用开发者传入值
		if (URLUtil.isNetworkUrl(url)) {
			sUrl = url;
		} else {
			sUrl = DEFAULT_UPLOAD_URL;
		}

		// The caller's map, which may be null, is stored as is; addHeader and addHeaders create a
		// map when it is null, or else write into this one.
		customeHeader = headers;
	}

	/**
	 * A non-positive uploadSize is ignored, and cacheSize is only taken if it exceeds the upload
	 * size after that update; e.g. (10, 8) sets upload to 10 and leaves cache unchanged, while (0,
	 * 50) keeps upload at 5 and sets cache to 50.
	 */
	public void setQueueSize(int uploadSize, int cacheSize) {
		if (uploadSize > 0) {
			sUploadSize = uploadSize;
		}
		if (cacheSize > sUploadSize) {
			sCacheSize = cacheSize;
		}
	}

	/**
	 * Unlike init, an invalid URL here is ignored and the current URL is kept.
	 */
	public void setRequestUrl(String url) {
		if (URLUtil.isNetworkUrl(url)) {
			sUrl = url;
		}
	}

	/**
	 * 设置埋点拦截器
	 * @param interceptorArrayList 拦截器集合
	 */
	public void setInterceptorArrayList(ArrayList<Interceptor> interceptorArrayList) {
		this.interceptorArrayList = interceptorArrayList;
	}

	public ArrayList<Interceptor> getInterceptorArrayList() {
		return interceptorArrayList;
	}

	/**
	 * 获取拦截器执行集合
	 * @param eventId 事件id
	 * @param properties 自定义属性
	 */
	public void getInterceptorChain(String eventId, Map<String, Object> properties) {
		// Runs the interceptors in order on the caller's thread, starting at index 0; they may
		// change properties in place.
		new RealDealChain().start(getInterceptorArrayList(), 0, eventId, properties);
	}

	public void push(String event) {
		// Events pushed before init are dropped without logging.
		if (mContext == null) {
			return;
		}

		MbLogger.d("Event : " + event);
		MbExecutor.getInstance().commit(new PushTask(mContext, event));
	}

	public void dump() {
		if (mContext == null) {
			return;
		}

		// Skips the batch-size check, but the task still exits if the database is empty.
		MbExecutor.getInstance().commit(new PushTask.UploadTask(mContext,customeHeader,sUrl));
	}



	public synchronized MbQueue addHeaders(Map<String,String> map){
		if (customeHeader == null){
			customeHeader = new HashMap<>();
		}

		if (map != null){
			customeHeader.putAll(map);
		}
		return this;
	}

	public synchronized MbQueue addHeader(String key, String value){
		if (customeHeader == null){
			customeHeader = new HashMap<>();
		}
		// An empty key or value is ignored, though a null map is still replaced by an empty one.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
			customeHeader.put(key,value);
		}
		return this;
	}


	private static class PushTask implements Runnable {

		private final WeakReference<Context> mContext;
		private final String mData;

		PushTask(Context c, String s) {
			mData = s;
			mContext = new WeakReference<>(c);
		}

		@Override
		public void run() {
			MbDatabase.getInstance().insert(mData);

			// Rows are only cleared after a successful upload, so while uploads fail, each new
			// push at or above the threshold schedules another upload; with threshold 5, the 5th,
			// 6th and later events each queue one.
			long count = MbDatabase.getInstance().count();
			if (count >= sUploadSize && mContext.get() != null) {
				MbExecutor.getInstance().commit(new UploadTask(mContext.get(),customeHeader,sUrl));
			}
		}

		private static class UploadTask implements Runnable {


			private static final String USER_AGENT = "Dsj/Log1.0";

			/**
			 * Both timeouts are in milliseconds, so 10 seconds each.
			 */
			private static final int CONNECT_TIMEOUT = 10000;
			private static final int READ_TIMEOUT = 10000;

			private static final String API_VERSION = "1";
			private static final String ENCODING = "none";

			private static final String HEADER_CONNECTION = "Connection";
			private static final String HEADER_CHECKSUM = "csum";
			private static final String HEADER_API_VERSION = "ver";
			private static final String HEADER_ENCODING = "enc";
			private static final String HEADER_UUID = "uuid";
			private static final String HEADER_APP_ID = "aid";
			private static final String HEADER_APP_VERSION = "aver";
			private static final String HEADER_CHANNEL = "chan";
			private static final String HEADER_SYSTEM_VERSION = "sv";
			private static final String HEADER_DEVICE_BRAND = "db";
			private static final String HEADER_DEVICE_MODEL = "dm";
			private static final String HEADER_GEO = "geo";
			private static final String HEADER_NET_TYPE = "nt";

			private WeakReference<Context> mContext;

			private Map<String,String> headerParams;
			private String requestUrl;

			UploadTask(Context context,Map<String,String> headerParams,String requestUrl) {

				mContext = new WeakReference<>(context);
				this.headerParams = headerParams;
				this.requestUrl = requestUrl;
			}

			@Override
			public void run() {

				if (!URLUtil.isNetworkUrl(requestUrl)) {
					return;
				}


				Context context = mContext.get();
				if (context == null) {
					return;
				}

				if (!DeviceInfo.isNetworkConnected(context)) {
					MbLogger.i("Network is not connected");
					return;
				}

				// A cheap count check comes before reading every row.
				if (MbDatabase.getInstance().count() == 0) {
					return;
				}

				// All stored rows form a single string, which is both the request body and the
				// input for the csum header.
				String data = MbDatabase.getInstance().queryAll();
				if (TextUtils.isEmpty(data)) {
					MbLogger.i("Upload data is null");
					return;
				}

				MbLogger.d("Upload data : " + data);

				try {
					HttpRequest request = HttpRequest.post(requestUrl)
							.connectTimeout(CONNECT_TIMEOUT)
							.readTimeout(READ_TIMEOUT)
							.userAgent(USER_AGENT)
							.header(HEADER_CONNECTION, "close")
							.header(HEADER_CHECKSUM, MbUtils.md5(data))
							.header(HEADER_API_VERSION, API_VERSION)
							.header(HEADER_ENCODING, ENCODING)
							.header(HEADER_UUID, DeviceInfo.getUUID())
							.header(HEADER_APP_ID, AppInfo.getAppId())
							.header(HEADER_APP_VERSION, AppInfo.getAppVersion())
							.header(HEADER_CHANNEL, AppInfo.getChannel())
							.header(HEADER_SYSTEM_VERSION, DeviceInfo.getSystemVersion())
							.header(HEADER_DEVICE_BRAND, DeviceInfo.getBrand())
							.header(HEADER_DEVICE_MODEL, DeviceInfo.getModel())
							.header(HEADER_GEO, DeviceInfo.getGeo())
							.header(HEADER_NET_TYPE, DeviceInfo.getNetworkType(mContext.get()));

					// Holding the same monitor as the synchronized addHeader methods stops the
					// shared map from changing while it is copied; it is applied after the fixed
					// headers, so a custom header with the same name replaces them.
					synchronized (sInstance) {
						if (headerParams != null && !headerParams.isEmpty()) request.headers(headerParams);
					}

					// Reading the body completes the exchange before the status is checked.
					request.send(data).body();

					// Only a 200 response clears the rows; any other status keeps them for the
					// next attempt.
					if (request.ok()) {
						MbDatabase.getInstance().clear();
					}
				} catch (Exception e) {
					// Any failure is logged and the stored rows are kept.
					MbLogger.e("UploadTask", e);
				}
			}
		}
	}
}
