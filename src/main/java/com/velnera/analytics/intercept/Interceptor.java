package com.velnera.analytics.intercept;

import java.util.List;
import java.util.Map;

public interface Interceptor {
	/**
	 * 拦截器执行方法
	 * @param realDealChain 链模式的执行器定义
	 * @param processList 链模式执行顺序集合
	 * @param index 链模式下一个执行的任务下标
	 * @param eventId 事件id
	 * @param properties 属性集合
	 */
	void start(RealDealChain realDealChain, List<Interceptor> processList, int index, String eventId, Map<String, Object> properties);
}
