package com.cytavel.launcher.apps.fragment

import com.cytavel.launcher.network.module.SecondScreenData

interface  IAllAppAdListener{
    /**
     * Called with the whole ad list, or null when there is none.
     */
    fun onUpdateAllAdListener(adList : List<SecondScreenData>?)
}
