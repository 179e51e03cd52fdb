package com.cytavel.system.wifi

/**
 * WifiManager.addNetwork refused the configuration.
 */
class AddNetworkFailException : Exception()
