/*
 * Bridges a Flutter method channel to the ContentProviders that the suite's sibling apps expose,
 * so the Dart side can read a shared session, vault key, voice configuration and mailbox items,
 * and can write its own values through the local stores. onMethodCall checks and trims arguments
 * on the UI thread and answers local store calls directly. It hands cross-app reads to replyAsync,
 * which runs them on the io pool and posts the answer back through mainHandler. Each provider
 * query is also wrapped in withQueryTimeout, so a slow sibling yields null instead of a hung call.
 */
package com.pridedor.suiteauth

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Plugin Android PrideDor (suite) — inter-apps via ContentProvider.
 *
 * Session, coffre, voix et boîte aux lettres sont lus chez les autres apps de la suite
 * par query de leurs ContentProviders.
 * Les appels IPC s'exécutent en arrière-plan avec timeout : aucune query suite ne bloque le main thread.
 */
class PrideDorSuiteAuthPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so attach must run before
     * detach.
     */
    private lateinit var channel: MethodChannel
    /**
     * Cleared on detach so later calls answer no_context; work already launched keeps the ctx
     * captured in its lambda.
     */
    private var context: Context? = null
    /**
     * MethodChannel.Result must be answered on the platform main thread, so replyAsync posts every
     * reply through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cached pool: it adds a thread for each concurrent call and reuses idle ones. Each replyAsync
     * task holds one thread while its nested timeout waits.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // The channel name must match the name used on the Dart side, or no calls arrive.
        channel = MethodChannel(binding.binaryMessenger, "pridedor.suite_auth")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The context is read once per call, so a detach during async work does not null it inside
        // the running block.
        val ctx = context ?: run { result.error("no_context", "Contexte Android indisponible", null); return }
        when (call.method) {
            "probePackages" -> {
                // A null or empty list falls back to the full suite list inside probePackages.
                val pkgs: List<String>? = call.argument("packages")
                replyAsync(result) { probePackages(ctx, pkgs) }
            }
            "probeHub" -> replyAsync(result) { probeHub(ctx) }
            "queryVault" -> replyAsync(result) { queryVault(ctx) }
            "publishVault" -> {
                // Values are trimmed first, so a whitespace-only masterKey counts as missing and
                // gets the invalid error.
                val mk = call.argument<String>("masterKey")?.trim().orEmpty()
                val uid = call.argument<String>("ownerUserId")?.trim().orEmpty()
                // syncEnabled defaults to true when Dart omits it.
                val sync = call.argument<Boolean>("syncEnabled") ?: true
                if (mk.isEmpty()) {
                    result.error("invalid", "masterKey requis", null)
                } else {
                    // Writes synchronously on the UI thread, then replies null.
                    SuiteVaultStore.write(ctx, mk, uid, sync)
                    result.success(null)
                }
            }
            "takeSpeak" -> {
                // Read from the local store on the main thread, with no timeout or background hop.
                result.success(SuiteVoiceStore.takeSpeak(ctx))
            }
            "queryPreferred" -> replyAsync(result) { queryPreferred(ctx) }
            "publish" -> {
                val deviceId = call.argument<String>("deviceId")?.trim().orEmpty()
                val trustToken = call.argument<String>("trustToken")?.trim().orEmpty()
                // Both values are required after trimming; either one blank rejects the whole
                // call.
                if (deviceId.isEmpty() || trustToken.isEmpty()) {
                    result.error("invalid", "deviceId / trustToken requis", null)
                } else {
                    SuiteSessionStore.write(ctx, deviceId, trustToken)
                    result.success(null)
                }
            }
            "clear" -> { SuiteSessionStore.clear(ctx); SuiteVaultStore.clear(ctx); result.success(null) }
            // Boîte aux lettres inter-apps (kinds dss / dso).
            "mailboxPut" -> {
                val id = call.argument<String>("id")?.trim().orEmpty()
                val kind = call.argument<String>("kind")?.trim().orEmpty()
                val target = call.argument<String>("target")?.trim().orEmpty()
                val wire = call.argument<String>("wire")?.trim().orEmpty()
                // Limits: id 1–128 chars, kind exactly dss or dso, target 1–64 chars, wire
                // non-empty. For example, a 129-char id is rejected as invalid.
                if (id.isEmpty() || id.length > 128 || kind !in setOf("dss", "dso")
                    || target.isEmpty() || target.length > 64 || wire.isEmpty()
                ) {
                    result.error("invalid", "id / kind / target / wire requis", null)
                } else {
                    SuiteMailboxStore.put(ctx, id, kind, target, wire)
                    result.success(true)
                }
            }
            "mailboxTake" -> {
                // Retire le premier élément correspondant, sinon null.
                val target = call.argument<String>("target")?.trim().orEmpty()
                val kind = call.argument<String>("kind")?.trim().orEmpty()
                val preferId = call.argument<String>("id")?.trim().orEmpty()
                // Unlike mailboxPut, bad input answers null, the same reply as an empty mailbox.
                // An empty id is allowed and means any item.
                if (target.isEmpty() || kind !in setOf("dss", "dso")) {
                    result.success(null)
                } else {
                    replyAsync(result) { mailboxTake(ctx, target, kind, preferId) }
                }
            }
            // Lecteur vocal de la suite.
            "publishVoice" -> {
                // rate, pitch and volume accept any type and are stringified, so a Dart 1.0
                // arrives as "1.0". signature defaults to true, and nothing is range-checked.
                SuiteVoiceStore.writeConfig(
                    ctx,
                    call.argument<String>("engine")?.trim().orEmpty(),
                    call.argument<String>("voiceName")?.trim().orEmpty(),
                    call.argument<String>("voiceLocale")?.trim().orEmpty(),
                    call.argument<Any>("rate")?.toString()?.trim().orEmpty(),
                    call.argument<Any>("pitch")?.toString()?.trim().orEmpty(),
                    call.argument<Any>("volume")?.toString()?.trim().orEmpty(),
                    call.argument<Boolean>("signature") ?: true,
                )
                result.success(null)
            }
            "enqueueSpeak" -> {
                val text = call.argument<String>("text")?.trim().orEmpty()
                // Empty text or text longer than SuiteVoiceStore.MAX_SPEAK answers false without
                // starting background work.
                if (text.isEmpty() || text.length > SuiteVoiceStore.MAX_SPEAK) result.success(false)
                else replyAsync(result) { enqueueSpeak(ctx, text) }
            }
            "queryDoChatVoice" -> replyAsync(result) { queryDoChatVoice(ctx) }
            "clearSpeak" -> { SuiteVoiceStore.clearSpeak(ctx); result.success(null) }
            else -> result.notImplemented()
        }
    }

    /** Exécute [block] hors main thread et répond sur le thread UI ; une exception donne null. */
    private fun replyAsync(result: MethodChannel.Result, block: () -> Any?) {
        // Any exception from block becomes null, so Dart cannot tell a failed query from an empty
        // result.
        io.execute {
            val value = try { block() } catch (_: Exception) { null }
            // The reply is posted back to the main looper because Result may only be answered
            // there.
            mainHandler.post {
                try { result.success(value) } catch (_: Exception) { /* moteur détaché */ }
            }
        }
    }

    /** Exécute une query IPC bornée : au-delà du timeout on renvoie null. */
    private fun <T> withQueryTimeout(block: () -> T?): T? {
        // A fresh single-thread executor per query. The calling io thread blocks on get for at
        // most QUERY_TIMEOUT_MS.
        val single = Executors.newSingleThreadExecutor()
        return try {
            // A timeout, an interruption or an exception inside block all land in the catch and
            // give null. For example, a provider that answers after 2000 ms yields null at 1200
            // ms.
            single.submit(Callable { block() }).get(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            null
        } finally {
            // shutdownNow runs on every path. It interrupts a worker still stuck in the query and
            // releases the thread after a normal result too.
            single.shutdownNow()
        }
    }

    /**
     * Sibling sessions are queried only when the hub has none. Example: hub installed without a
     * session and sibling X has one gives hubInstalled true, hubHasSession false, sisterHasSession
     * true, source X.
     */
    private fun probeHub(ctx: Context): Map<String, Any?> {
        val hubInstalled = isInstalled(ctx, HUB_PACKAGE)
        val hubSession = if (hubInstalled) queryPackage(ctx, HUB_PACKAGE) else null
        val sisterSession = if (hubSession == null) {
            SUITE_PACKAGES
                .filter { it != ctx.packageName && it != HUB_PACKAGE }
                .firstNotNullOfOrNull { queryPackage(ctx, it) }
        } else null
        return mapOf(
            "hubInstalled" to hubInstalled,
            "hubHasSession" to (hubSession != null),
            "sisterHasSession" to (sisterSession != null),
            "source" to (hubSession ?: sisterSession)?.get("source"),
        )
    }

    /** Config vocale DoChat. Depuis DoChat : lecture directe du store ;
     *  sinon query cross-process bornée du ContentProvider voice. */
    private fun queryDoChatVoice(ctx: Context): Map<String, Any?>? {
        // Inside the DOCHAT_PACKAGE app itself, the config comes straight from the local store,
        // skipping IPC and the timeout.
        if (ctx.packageName == DOCHAT_PACKAGE) {
            return SuiteVoiceStore.readConfig(ctx)
        }
        if (!isInstalled(ctx, DOCHAT_PACKAGE)) return null
        // The authority is the package name plus the suffix; the path selects the voice config
        // row.
        val uri = Uri.parse("content://$DOCHAT_PACKAGE$VOICE_AUTHORITY_SUFFIX/voice")
        return withQueryTimeout {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use null
                // Gives "" when the column is missing or its value is null; otherwise gives the
                // trimmed string.
                fun col(name: String) = c.getColumnIndex(name)
                    .takeIf { it >= 0 }?.let { c.getString(it)?.trim().orEmpty() }.orEmpty()
                val engine = col("engine")
                // Only these three engines are accepted; an unknown or blank engine makes the
                // whole config count as absent.
                if (engine != "piper"
                    && engine != "cloud"
                    && engine != "system"
                ) return@use null
                // rate, pitch and volume are returned as raw strings; signature is true only for
                // the exact value "1".
                mapOf(
                    "engine" to engine,
                    "voiceName" to col("voiceName"),
                    "voiceLocale" to col("voiceLocale"),
                    "rate" to col("rate"),
                    "pitch" to col("pitch"),
                    "volume" to col("volume"),
                    "signature" to (col("signature") == "1"),
                )
            }
        }
    }

    /** Dépose un texte à lire dans l'app DoChat : écriture directe côté DoChat,
     *  sinon insert dans son ContentProvider voice. */
    private fun enqueueSpeak(ctx: Context, text: String): Boolean {
        // The install check comes first, so the direct write below can only happen when the
        // package is installed.
        if (!isInstalled(ctx, DOCHAT_PACKAGE)) return false
        if (ctx.packageName == DOCHAT_PACKAGE) {
            SuiteVoiceStore.writeSpeak(ctx, text)
            return true
        }
        val uri = Uri.parse("content://$DOCHAT_PACKAGE$VOICE_AUTHORITY_SUFFIX/speak")
        val values = ContentValues().apply { put("text", text) }
        // This insert is not wrapped in withQueryTimeout. It succeeds only when the provider
        // returns a non-null Uri, and any exception gives false.
        return try {
            ctx.contentResolver.insert(uri, values) != null
        } catch (_: Exception) {
            false
        }
    }

    /** Identité/session préférée uniquement : PrideDor officiel si lisible, sinon une autre app
     *  suite (seulement si PrideDor n'est pas installé). */
    private fun queryPreferred(ctx: Context): Map<String, String>? {
        // When running as the hub itself, the hub query is skipped and the search goes straight to
        // the siblings.
        if (ctx.packageName != HUB_PACKAGE) {
            val hub = queryPackage(ctx, HUB_PACKAGE)
            if (hub != null) return hub
            // If the hub is installed but gives no session, the answer is null rather than a
            // sibling's session. Siblings are asked only when the hub is absent.
            if (isInstalled(ctx, HUB_PACKAGE)) return null
        }
        return SUITE_PACKAGES
            .filter { it != ctx.packageName && it != HUB_PACKAGE }
            .firstNotNullOfOrNull { queryPackage(ctx, it) }
    }

    /** Coffre PrideDor d'abord ; les autres apps suite seulement si PrideDor n'est pas installé. */
    private fun queryVault(ctx: Context): Map<String, Any?>? {
        // Same precedence as queryPreferred: an installed hub without a vault blocks any fallback
        // to siblings.
        if (ctx.packageName != HUB_PACKAGE) {
            val hub = queryVaultPackage(ctx, HUB_PACKAGE)
            if (hub != null) return hub
            if (isInstalled(ctx, HUB_PACKAGE)) return null
        }

        return SUITE_PACKAGES
            .filter { it != ctx.packageName && it != HUB_PACKAGE }
            .firstNotNullOfOrNull { queryVaultPackage(ctx, it) }
    }

    private fun queryVaultPackage(ctx: Context, pkg: String): Map<String, Any?>? {
        val uri = Uri.parse("content://$pkg$VAULT_AUTHORITY_SUFFIX/vault")
        return withQueryTimeout {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use null
                val keyIdx = c.getColumnIndex("masterKey")
                val ownerIdx = c.getColumnIndex("ownerUserId")
                val syncIdx = c.getColumnIndex("syncEnabled")
                // A missing masterKey column or a blank value means no vault. The other two
                // columns are optional.
                if (keyIdx < 0) return@use null
                val masterKey = c.getString(keyIdx)?.trim().orEmpty()
                if (masterKey.isEmpty()) return@use null
                val ownerUserId = if (ownerIdx >= 0) c.getString(ownerIdx)?.trim().orEmpty() else ""
                // A missing syncEnabled column counts as "1". Only the exact string "0" turns sync
                // off.
                val syncEnabled = if (syncIdx >= 0) c.getString(syncIdx)?.trim().orEmpty() else "1"
                mapOf(
                    "masterKey" to masterKey,
                    "ownerUserId" to ownerUserId,
                    "syncEnabled" to (syncEnabled != "0"),
                    "source" to pkg,
                )
            }
        }
    }

    /**
     * getPackageInfo throws when the package is unknown; any exception here counts as not
     * installed.
     */
    private fun isInstalled(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getPackageInfo(pkg, 0); true
    } catch (_: Exception) {
        false
    }

    /** Indique pour chaque package demandé (par défaut ceux de la suite) s'il est installé. */
    private fun probePackages(ctx: Context, pkgs: List<String>?): Map<String, Boolean> {
        // Null or empty input uses SuiteCallerGuard.PACKAGES. Blank entries are dropped after that
        // check, so [" "] gives an empty set and an empty map, not the default list.
        val wanted = pkgs
            ?.takeIf { it.isNotEmpty() }
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            ?: SuiteCallerGuard.PACKAGES
        // Seuls le package courant et ceux de la suite sont sondés.
        val result = HashMap<String, Boolean>(wanted.size)
        for (pkg in wanted) {
            // Names outside the suite, other than the current package, are left out of the map
            // instead of being reported as false.
            if (pkg != ctx.packageName && pkg !in SUITE_PACKAGES) continue
            result[pkg] = isInstalled(ctx, pkg)
        }
        return result
    }

    /**
     * Both deviceId and trustToken must be present and non-blank after trimming; the answering
     * package is added as source.
     */
    private fun queryPackage(ctx: Context, pkg: String): Map<String, String>? {
        val uri = Uri.parse("content://$pkg$SESSION_AUTHORITY_SUFFIX/session")
        return withQueryTimeout {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use null
                val deviceIdIdx = c.getColumnIndex("deviceId")
                val tokenIdx = c.getColumnIndex("trustToken")
                if (deviceIdIdx < 0 || tokenIdx < 0) return@use null
                val deviceId = c.getString(deviceIdIdx)?.trim().orEmpty()
                val trustToken = c.getString(tokenIdx)?.trim().orEmpty()
                if (deviceId.isEmpty() || trustToken.isEmpty()) return@use null
                mapOf("deviceId" to deviceId, "trustToken" to trustToken, "source" to pkg)
            }
        }
    }

    /** Retrait : app courante d'abord, puis les autres apps de la suite ; l'élément trouvé est supprimé. */
    private fun mailboxTake(
        ctx: Context, target: String, kind: String, preferId: String,
    ): Map<String, String>? {
        val self = ctx.packageName
        // The current app is tried first, then each other package in SuiteCallerGuard.PACKAGES. A
        // null answer (no cursor or timeout) moves on to the next package.
        for (pkg in listOf(self) + SuiteCallerGuard.PACKAGES.filter { it != self }) {
            val items = queryMailbox(ctx, pkg, target, kind, preferId) ?: continue
            // Filters again on the client: an empty preferId or kind matches anything, while
            // target must match exactly.
            val item = items.firstOrNull { entry ->
                (preferId.isEmpty() || entry["id"] == preferId)
                    && (kind.isEmpty() || entry["kind"] == kind)
                    && entry["target"].orEmpty() == target
            } ?: continue
            val itemId = item["id"].orEmpty()
            // The item is deleted only after it is picked. It is still returned if the delete
            // fails, because deleteMailbox ignores errors.
            if (itemId.isNotEmpty()) {
                deleteMailbox(ctx, pkg, itemId)
            }
            return item
        }
        return null
    }

    private fun queryMailbox(
        ctx: Context, pkg: String, target: String, kind: String, preferId: String,
    ): List<Map<String, String>>? {
        val uri = Uri.parse("content://$pkg$MAILBOX_AUTHORITY_SUFFIX/items")
        return withQueryTimeout {
            // All three selection arguments are bound, preferId included even when empty; the
            // provider decides how to apply them.
            ctx.contentResolver.query(
                uri, null, "target=? AND kind=? AND id=?",
                arrayOf(target, kind, preferId), null,
            )?.use { c ->
                val idIdx = c.getColumnIndex("id")
                val kindIdx = c.getColumnIndex("kind")
                val targetIdx = c.getColumnIndex("target")
                val wireIdx = c.getColumnIndex("wire")
                // Without the id, kind or wire columns, the result is an empty list, so
                // mailboxTake goes on to the next package. The target column is optional.
                if (idIdx < 0 || kindIdx < 0 || wireIdx < 0) return@use emptyList()
                val out = ArrayList<Map<String, String>>()
                // The cursor starts before the first row, so moveToNext visits every row from the
                // first one.
                while (c.moveToNext()) {
                    val id = c.getString(idIdx)?.trim().orEmpty()
                    val wire = c.getString(wireIdx)?.trim().orEmpty()
                    // Rows with a blank id or wire are skipped, so every returned item has both.
                    if (id.isEmpty() || wire.isEmpty()) continue
                    out.add(
                        mapOf(
                            "id" to id,
                            "kind" to (c.getString(kindIdx) ?: ""),
                            "target" to (if (targetIdx < 0) "" else c.getString(targetIdx) ?: ""),
                            "wire" to wire,
                            "source" to pkg,
                        )
                    )
                }
                out // vide : requête aboutie ; null : pas de curseur ou timeout
            }
        }
    }

    private fun deleteMailbox(ctx: Context, pkg: String, id: String) {
        // The id goes both into the path and into the selection. The delete has no timeout bound,
        // and its errors are swallowed.
        val uri = Uri.parse("content://$pkg$MAILBOX_AUTHORITY_SUFFIX/items/$id")
        try { ctx.contentResolver.delete(uri, "id=?", arrayOf(id)) } catch (_: Exception) {}
    }

    companion object {
        /**
         * Each authority is the target package name plus its suffix, so every sibling app must
         * register providers under these exact names.
         */
        private const val SESSION_AUTHORITY_SUFFIX = ".suite.session"
        private const val VAULT_AUTHORITY_SUFFIX = ".suite.vault"
        private const val MAILBOX_AUTHORITY_SUFFIX = ".suite.mailbox"
        private const val VOICE_AUTHORITY_SUFFIX = ".suite.voice"
        private const val DOCHAT_PACKAGE = "app.pridedor.dochat"
        private const val HUB_PACKAGE = SuiteCallerGuard.HUB_PACKAGE
        // Budget dur par query IPC : un provider sœur saturé ne bloque jamais la suite.
        private const val QUERY_TIMEOUT_MS = 1200L
        /**
         * A list copy of SuiteCallerGuard.PACKAGES. Its iteration order decides the order in which
         * siblings are tried during fallback.
         */
        private val SUITE_PACKAGES: List<String> = SuiteCallerGuard.PACKAGES.toList()
    }
}
