/*
 * Source-only int constants naming three recommendation list kinds: channel, server and back.
 */
package com.cytavel.launcher.home.task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * RecommendType
 */
@Retention(RetentionPolicy.SOURCE)
public @interface RecommendType {
    /**
     * 频道推荐列表
     */
    int CHANNEL = 1;
    int SERVER = 2;
    int BACK = 3;
}
