/*
 * Nothing is validated, so checkUrl and parser may stay null; UpdateEngine.check then reports a
 * missing parser as an error.
 */
package com.velnera.update

import android.content.Context

/**
 * Where and how UpdateEngine checks: the URL, the request headers and the response parser.
 */
class UpdateOptions private constructor(
    val checkUrl: String?,
    val httpHeaders: Map<String, String>,
    val parser: IParser?,
) {
    class Builder(context: Context) {
        private val headers = HashMap<String, String>()
        private var parser: IParser? = null
        private var checkUrl: String? = null

        /**
         * A null map is skipped; a repeated key keeps the last value.
         */
        fun addHttpHeaders(headers: Map<String, String>?) = apply { headers?.let { this.headers.putAll(it) } }

        fun setParser(parser: IParser) = apply { this.parser = parser }

        fun checkUrl(url: String) = apply { checkUrl = url }

        fun build() = UpdateOptions(checkUrl, headers, parser)
    }
}
