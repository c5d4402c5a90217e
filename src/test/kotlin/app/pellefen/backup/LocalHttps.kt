package app.pellefen.backup

import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * The remote backup server on this machine: MockWebServer over HTTPS with a localhost certificate
 * that the JVM's trust store settings trust, so BackupService's own client takes it as it is.
 */
object LocalHttps {
  private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

  init {
    val store = KeyStore.getInstance("PKCS12").apply {
      load(null, null)
      setCertificateEntry("localhost", certificate.certificate)
    }
    val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
    file.outputStream().use { store.store(it, "changeit".toCharArray()) }
    System.setProperty("javax.net.ssl.trustStore", file.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
  }

  fun server() = MockWebServer().apply {
    useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
  }
}
