package com.example.comic

import java.net.Authenticator
import java.net.PasswordAuthentication

/**
 * SOCKS credentials reach a connection only through the JVM's Authenticator. This installs one that
 * asks [credentials] for the proxy being connected to, and otherwise the authenticator before it.
 */
fun addSocksAuthenticator(credentials: (host: String?, port: Int) -> PasswordAuthentication?) {
    val before = Authenticator.getDefault()
    Authenticator.setDefault(object : Authenticator() {
        override fun getPasswordAuthentication(): PasswordAuthentication? =
            credentials(requestingHost, requestingPort)
                ?: before?.requestPasswordAuthenticationInstance(requestingHost, requestingSite, requestingPort,
                    requestingProtocol, requestingPrompt, requestingScheme, requestingURL, requestorType)
    })
}
