/*
 * Declares one abstract check of a hostname against its certificate chain, returning a certificate
 * list or throwing SSLPeerUnverifiedException.
 */
package app.tls

import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException

abstract class TrustManagerBase {
    @Throws(SSLPeerUnverifiedException::class)
    abstract fun validatePeerChain(
        hostname: String,
        chain: List<Certificate>
    ): List<Certificate>
}
