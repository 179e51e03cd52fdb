/*
 * Supplies a coroutine scope whose launched jobs run on the IO dispatcher and fail independently.
 */
package com.cytavel.system.netspeed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal class NetSpeedTaskScope : CoroutineScope {
    /**
     * With SupervisorJob, one child's failure cancels neither its siblings nor this scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
}
