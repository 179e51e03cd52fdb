/*
 * Describes a cacheable file by md5 and label; target file names come from label.
 */
package com.cytavel.tvcore.cache

interface IFileInfo {
    val md5:String
    val label:String
}
