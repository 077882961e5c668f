// Stand-in for the phone's key store ("AndroidKeyStore"), a device that Robolectric lacks. On a
// phone the system installs this provider in every process; here the host part calls install()
// before the modules are created. Keys are real EC keys made by the JDK and kept in memory:
// a KeyStore (aliases, private-key entries, a certificate carrying the public key, delete), an EC
// KeyPairGenerator taking KeyGenParameterSpec, and a KeyFactory answering KeyInfo.
package devices

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStore : Provider(NAME, "1.0", "Stand-in for the phone's key store") {
  private class Entry(val keyPair: KeyPair, val spec: KeyGenParameterSpec)

  private val byAlias = ConcurrentHashMap<String, Entry>()

  init {
    service("KeyStore", NAME) { Store() }
    service("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC) { Generator() }
    service("KeyFactory", KeyProperties.KEY_ALGORITHM_EC) { Factory() }
  }

  private fun service(type: String, algorithm: String, create: () -> Any) {
    putService(object : Service(this, type, algorithm, javaClass.name, null, null) {
      override fun newInstance(constructorParameter: Any?) = create()
    })
  }

  /**
   * Carries only the public key: verify throws and the encoding is the bare key, whereas the
   * phone's store gives a self-signed X.509 certificate.
   */
  private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString() = "Certificate for $key"
  }

  private inner class Store : KeyStoreSpi() {
    /**
     * Ignores the stream; the phone's key store rejects a non-null one.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = byAlias.containsKey(alias)
    override fun engineAliases() = Collections.enumeration(byAlias.keys.toList())
    override fun engineSize() = byAlias.size
    override fun engineIsKeyEntry(alias: String) = byAlias.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineDeleteEntry(alias: String) {
      byAlias.remove(alias)
    }
    override fun engineGetKey(alias: String, password: CharArray?): Key? = byAlias[alias]?.keyPair?.private
    override fun engineGetCertificate(alias: String): Certificate? =
      byAlias[alias]?.let { PublicKeyCertificate(it.keyPair.public) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
      engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
      byAlias[alias]?.let { KeyStore.PrivateKeyEntry(it.keyPair.private, engineGetCertificateChain(alias)) }
    /**
     * Always null; the phone's store reports when the key was made.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  private inner class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      // Only the curve comes from the spec: purposes and user authentication are kept for KeyInfo
      // but never enforced, so the private key signs without any authentication, unlike on the
      // phone.
      val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      byAlias[spec.keystoreAlias] = Entry(keyPair, spec)
      return keyPair
    }
  }

  private inner class Factory : KeyFactorySpi() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
      val spec = byAlias.values.first { it.keyPair.private == key }.spec
      // The key size is always 256 and the level always software, whatever the spec says.
      return KeyInfo(
        spec.keystoreAlias, false, 256, KeyProperties.ORIGIN_GENERATED, null, null, null, spec.purposes,
        arrayOf(), arrayOf(), spec.digests, arrayOf(), spec.isUserAuthenticationRequired,
        spec.userAuthenticationValidityDurationSeconds, spec.userAuthenticationType,
        false, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, -1,
      ) as T
    }

    override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = throw UnsupportedOperationException()
    override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = throw UnsupportedOperationException()
    override fun engineTranslateKey(key: Key): Key = throw UnsupportedOperationException()
  }

  companion object {
    const val NAME = "AndroidKeyStore"

    /** Puts a fresh, empty key store in place of any earlier one. */
    @JvmStatic
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStore())
    }
  }
}
