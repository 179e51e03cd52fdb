/*
 * Contract for a home host that can be asked to open the next page.
 */
package com.cytavel.launcher.home

interface HomeActivityHost {
    fun tryGoNextPage()
}
