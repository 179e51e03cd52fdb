/*
 * Holds the merged content entries of a search configuration as a non-null list.
 */
package com.cytavel.launcher.network.module

data class SearchConfigData(val contentsMerge: List<ContentsBean>)
