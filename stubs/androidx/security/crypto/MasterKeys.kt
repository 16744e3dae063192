// Stand-in for androidx.security's MasterKeys: with no keystore, a key is just its alias.
package androidx.security.crypto

object MasterKeys {
    const val AES256_GCM_SPEC = "_androidx_security_master_key_"

    fun getOrCreate(keyGenParameterSpec: String): String = keyGenParameterSpec
}
