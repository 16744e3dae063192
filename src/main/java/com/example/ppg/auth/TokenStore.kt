/*
 * Stores a single auth token in encrypted shared preferences, keys encrypted with AES256-SIV and
 * values with AES256-GCM under a master key created if absent.
 */
package com.example.ppg.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

object TokenStore {
    private const val PREF = "secure_prefs"
    private const val KEY_TOKEN = "auth_token"

    /**
     * Opens the encrypted preferences anew on every call, so save, get and clear each repeat this
     * setup.
     */
    private fun prefs(ctx: Context): SharedPreferences = EncryptedSharedPreferences.create(
        PREF,
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        ctx,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun save(ctx: Context, token: String) {
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply()
    }
    fun get(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)
    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY_TOKEN).apply()
    }
}
