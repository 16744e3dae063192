// Stand-in for androidx.security's EncryptedSharedPreferences: no keystore here, so plain SharedPreferences.
package androidx.security.crypto

import android.content.Context

object EncryptedSharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    /**
     * The alias and schemes are ignored here; the library encrypts with them.
     */
    fun create(
        fileName: String,
        masterKeyAlias: String,
        context: Context,
        keyScheme: PrefKeyEncryptionScheme,
        valueScheme: PrefValueEncryptionScheme
    ) = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)!!
}
