package com.calleza.redfile

import com.calleza.redfile.net.client.RetrofitManager
import server.RedFileServer

/** The stand-in API server, started once in the test process on a free loopback port; the app is pointed at it. */
object TestServer {
    val server: RedFileServer by lazy {
        RedFileServer().also {
            // Port 0 lets the system pick a free port, and baseUrl() reports the one chosen.
            it.start(0)
            System.setProperty("redfile.baseUrl", it.baseUrl())
            RetrofitManager.baseUrl = it.baseUrl()
        }
    }
}
