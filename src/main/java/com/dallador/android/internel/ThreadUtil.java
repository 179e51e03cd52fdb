/*
 * Offers one process-wide cached pool that reuses idle threads and creates new ones as needed.
 */
package com.dallador.android.internel;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadUtil {

    private static final Executor sExecutor = Executors.newCachedThreadPool();


    public static Executor getExecutor() {
        return sExecutor;
    }
}
