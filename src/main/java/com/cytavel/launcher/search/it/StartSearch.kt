/*
 * Contract for running a keyword search and for starting a download described by package, URL,
 * MD5, name, size and type.
 */
package com.cytavel.launcher.search.it

interface StartSearch {
     fun search(key: String)

     fun startDownload(
          pkg: String,
          url: String,
          md5: String,
          name: String,
          size: Long,
          type: Int
     )
}
