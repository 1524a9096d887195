package com.eldatec.gateway.data

object GatewayEndpoint {
    /** The API lives beneath the server URL, which GatewayApi requires to end in '/'. */
    fun api(server: String) = "${server}api/"
}
