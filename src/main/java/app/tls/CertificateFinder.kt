/*
 * Declares a lookup mapping an X509Certificate to a trusted X509Certificate, or to null.
 */
package app.tls

import java.security.cert.X509Certificate

interface CertificateFinder {
    fun findTrustedCertificate(cert: X509Certificate): X509Certificate?
}
