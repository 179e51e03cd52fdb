/*
 * Describes one region with its codes, parent code, level and an optional short name.
 */
package com.cytavel.launcher.network.module

data class RegionData(val code: String, val geoCode: Int, val name: String, val parentCode: String, val level: Int,
                      val shortName: String?)
