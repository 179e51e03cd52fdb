package com.velnera.update

/**
 * Turns the body of the check response into an UpdateInfo; null when it holds none.
 */
interface IParser {
    fun parse(content: String): UpdateInfo?
}
