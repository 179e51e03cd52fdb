/*
 * The choices for BGAPageTransformer.getPageTransformer; only Default exists.
 */
package com.cytavel.tvcore.banner.bannerview.transform;

public enum TransitionEffect {
    Default
}
