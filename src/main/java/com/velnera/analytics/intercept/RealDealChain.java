/*
 * Advances an interceptor chain by one step: it raises index, stops past the end of the list or
 * once properties is empty, and otherwise calls the interceptor at index-1, e.g. 0 calls element 0
 * with index 1.
 */
package com.velnera.analytics.intercept;

import java.util.List;
import java.util.Map;

public class RealDealChain {
	public void start(List<Interceptor> processList, int index, String eventId, Map<String, Object> properties){
		index++;
		if (index <= processList.size()) {
			if (properties.isEmpty()) {
				return;
			}
			Interceptor interceptor = processList.get(index - 1);
			interceptor.start(this, processList, index, eventId, properties);
		}
	}
}
