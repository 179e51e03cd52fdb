package com.cytavel.system.wifi

/**
 * WifiManager.enableNetwork refused to connect to the network.
 */
class ConnectFailException : Exception()
