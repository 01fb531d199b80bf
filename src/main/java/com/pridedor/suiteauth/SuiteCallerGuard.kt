package com.pridedor.suiteauth

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * Limits content-provider access to PrideDor suite binaries: same signing cert as this app, or an
 * allowlisted package signed with an official cert.
 *
 * Official signing cert fingerprints are pinned in [OFFICIAL_CERT_SHA256] so allowlisted package names
 * alone are not enough to pass.
 */
object SuiteCallerGuard {
    const val HUB_PACKAGE = "com.pridedor.app"

    val PACKAGES: Set<String> = setOf(
        "app.pridedor.dbx",
        "app.pridedor.dochat",
        HUB_PACKAGE,
        "com.pridedor.docast",
        "com.pridedor.docode",
        "com.pridedor.docoin",
        "com.pridedor.docook",
        "com.pridedor.doctrl",
        "com.pridedor.dodraw",
        "com.pridedor.dofilm",
        "com.pridedor.dofind",
        "com.pridedor.doflow",
        "com.pridedor.dogate",
        "com.pridedor.dogrow",
        "com.pridedor.dohive",
        "com.pridedor.dokey",
        "com.pridedor.doknow",
        "com.pridedor.dolens",
        "com.pridedor.domail",
        "com.pridedor.domove",
        "com.pridedor.donote",
        "com.pridedor.dopass",
        "com.pridedor.dopay",
        "com.pridedor.doplan",
        "com.pridedor.doplay",
        "com.pridedor.doread",
        "com.pridedor.doshop",
        "com.pridedor.doshow",
        "com.pridedor.dosurf",
        "com.pridedor.dowave",
    )

    /** Uppercase hex SHA-256 fingerprints of official signing certs. */
    private val OFFICIAL_CERT_SHA256: Set<String> = setOf(
        "F72D8D21C4BF2DA352FF0131A4E1F2AE738C33F347C9192C506C38C201F1BBD4",
        "444EDB8AF89BE389855479AA0FD61BE26AB29BFAB8F3D5087D6B9838A72D41DE",
    )

    /** OK if the caller is this app, or an allowlisted package whose signing identity matches this app or is official. */
    fun isAllowed(ctx: Context, caller: String?): Boolean {
        // A null or blank caller is denied before any package lookup.
        val c = caller?.trim().orEmpty()
        if (c.isEmpty()) return false
        // The app itself always passes, whether or not it is listed in PACKAGES.
        if (c == ctx.packageName) return true
        if (c !in PACKAGES) return false
        // Same signer as this app is the usual case; the fingerprint check below is only the
        // fallback.
        if (signaturesMatch(ctx, ctx.packageName, c)) return true
        // Allowlisted package signed with a different key: accept only an official fingerprint.
        return hasOfficialCert(ctx, c)
    }

    fun isSuitePackage(packageName: String): Boolean = packageName.trim() in PACKAGES

    private fun signaturesMatch(ctx: Context, a: String, b: String): Boolean {
        return try {
            // Only SIGNATURE_MATCH passes. NO_SIGNATURES, NOT_MATCH and UNKNOWN_PACKAGE all deny,
            // as does any exception.
            ctx.packageManager.checkSignatures(a, b) == PackageManager.SIGNATURE_MATCH
        } catch (_: Exception) {
            false
        }
    }

    private fun hasOfficialCert(ctx: Context, packageName: String): Boolean {
        val hexes = certSha256Hexes(ctx, packageName)
        // A package that cannot be read yields no fingerprints and is denied.
        if (hexes.isEmpty()) return false
        return hexes.any { it in OFFICIAL_CERT_SHA256 }
    }

    private fun certSha256Hexes(ctx: Context, packageName: String): List<String> {
        return try {
            val pm = ctx.packageManager
            // From P on, both current signers and the rotation history are hashed, so a cert
            // anywhere in the lineage can match.
            val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val si = pi.signingInfo ?: return emptyList()
                val contents = si.apkContentsSigners?.toList().orEmpty()
                val history = si.signingCertificateHistory?.toList().orEmpty()
                (contents + history).distinctBy { it.toByteArray().contentHashCode() }
            } else {
                // Before P only the current signatures are available.
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)?.signatures?.toList().orEmpty()
            }
            // One digest object is reused, so it is reset before each cert.
            val digest = MessageDigest.getInstance("SHA-256")
            sigs.map { sig ->
                digest.reset()
                val bytes = digest.digest(sig.toByteArray())
                // Masking keeps negative bytes as 00..FF. For example, byte -1 gives "FF", and 32
                // bytes give 64 uppercase chars in the same form as OFFICIAL_CERT_SHA256.
                bytes.joinToString(separator = "") { b -> "%02X".format(b.toInt() and 0xff) }
            }
        } catch (_: Exception) {
            // Any lookup failure, such as a package that is not installed, gives an empty list,
            // which denies.
            emptyList()
        }
    }
}
