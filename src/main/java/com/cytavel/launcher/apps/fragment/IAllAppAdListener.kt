package com.cytavel.launcher.apps.fragment

import com.cytavel.launcher.network.module.SecondScreenData

interface  IAllAppAdListener{
    /**
     * Called with the whole ad list; the list passed in is mutable.
     */
    fun onUpdateAllAdListener(adList : MutableList<SecondScreenData>)
}
