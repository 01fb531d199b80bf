/*
 * Tests the app's suite method channel, reached through app.call(SUITE, …), against the four suite
 * content providers that each simulated package hosts. install() adds a package to the shadow
 * package manager with a signer. It then registers that package's providers on an OtherApp context
 * whose preferences carry the package as a prefix, so every app keeps its own stores. The app's
 * signer is set before each test, so packages installed with the default signer count as sisters.
 * The tests cover hub-over-sister precedence, single-take mailbox items, the dochat speak queue
 * and refusal of unknown or foreign-signed callers.
 */
package com.pridedor.suiteauth

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import com.pridedor.donote.SUITE
import com.pridedor.donote.call
import com.pridedor.donote.host.DartSide
import com.pridedor.donote.launchApp
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class SuiteTest {
    private val app = launchApp()
    private val pm = shadowOf(app.packageManager)

    /** Another app of the device: its own package name and its own preferences. */
    private class OtherApp(base: Context, private val pkg: String) : ContextWrapper(base) {
        override fun getPackageName() = pkg
        // The package prefix keeps a sister's stores apart from the app's own in the shared test
        // filesystem.
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$pkg-$name", mode)
    }

    @Before
    fun signTheAppAndLetItsProvidersSeeItAsTheirCaller() {
        // Sisters are judged against this signer, and install() gives the same one by default.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(OWN_SIGNER)
        serve(app, caller = app.packageName)
    }

    /** Registers the four suite providers of [ctx]'s package, called by [caller]. */
    private fun serve(ctx: Context, caller: String) {
        for ((suffix, provider) in listOf<Pair<String, ContentProvider>>(
            ".suite.session" to SuiteSessionProvider(), ".suite.vault" to SuiteVaultProvider(),
            ".suite.mailbox" to SuiteMailboxProvider(), ".suite.voice" to SuiteVoiceProvider(),
        )) {
            // An authority is the package name plus a fixed suffix, the same form the tests use to
            // reach any package's providers.
            val info = ProviderInfo().apply { authority = ctx.packageName + suffix; exported = true }
            provider.attachInfo(ctx, info)
            // The providers see this package as their caller; the guard test shows they check it
            // against installed packages and signers.
            shadowOf(provider).setCallingPackage(caller)
            // Registering an authority again replaces its provider, which is how the guard test
            // switches callers.
            ShadowContentResolver.registerProviderInternal(info.authority, provider)
        }
    }

    private fun install(pkg: String, signer: Signature = OWN_SIGNER): Context {
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            signatures = arrayOf(signer)
            // The signer is set both as signatures and as signingInfo, so either way of reading it
            // agrees.
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        })
        return OtherApp(app, pkg).also { serve(it, caller = app.packageName) }
    }

    private fun suite(method: String, args: Map<String, Any?>? = null) = app.call(SUITE, method, args).value

    @Test
    fun sessionComesFromTheHubWhenInstalledElseFromASister() {
        assertEquals(null, app.call(SUITE, "publish", mapOf("deviceId" to "own-dev", "trustToken" to "own-tok")).value)
        // A publish without trustToken is refused with the error code invalid.
        assertEquals("invalid", app.call(SUITE, "publish", mapOf("deviceId" to "d")).errorCode)
        SuiteSessionStore.write(install("com.pridedor.dopass"), "sister-dev", "sister-tok")
        // With no hub installed, a sister's session answers, tagged with the sister's package as
        // source.
        assertEquals(mapOf("deviceId" to "sister-dev", "trustToken" to "sister-tok", "source" to "com.pridedor.dopass"), suite("queryPreferred"))

        val hub = install(SuiteCallerGuard.HUB_PACKAGE)
        // Once the hub is installed without a session, no session is given, even though the sister
        // still holds one.
        assertNull(suite("queryPreferred"))
        assertEquals(false, (suite("probeHub") as Map<*, *>)["hubHasSession"])
        SuiteSessionStore.write(hub, "hub-dev", "hub-tok")
        assertEquals("hub-dev", (suite("queryPreferred") as Map<*, *>)["deviceId"])
        assertEquals(
            mapOf("hubInstalled" to true, "hubHasSession" to true, "sisterHasSession" to false, "source" to "com.pridedor.app"),
            suite("probeHub"),
        )

        // The app's own provider serves the session it published; clear removes it.
        val own = Uri.parse("content://${app.packageName}.suite.session/session")
        // One row while published; after clear the same query gives none.
        app.contentResolver.query(own, null, null, null, null)!!.use { assertEquals(1, it.count) }
        suite("clear")
        app.contentResolver.query(own, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }

    @Test
    fun vaultComesFromTheHubFirstAndASisterOnlyWithoutHub() {
        // A master key of only whitespace counts as missing.
        assertEquals("invalid", app.call(SUITE, "publishVault", mapOf("masterKey" to " ")).errorCode)
        suite("publishVault", mapOf("masterKey" to "mk-own", "ownerUserId" to "u1"))
        SuiteVaultStore.write(install("com.pridedor.dopass"), "mk-sister", "u2", false)
        assertEquals(mapOf("masterKey" to "mk-sister", "ownerUserId" to "u2", "syncEnabled" to false, "source" to "com.pridedor.dopass"), suite("queryVault"))
        SuiteVaultStore.write(install(SuiteCallerGuard.HUB_PACKAGE), "mk-hub", "u3", true)
        // The hub's vault wins over the sister's once it exists.
        assertEquals("mk-hub", (suite("queryVault") as Map<*, *>)["masterKey"])
    }

    @Test
    fun mailboxItemsAreTakenOnceByTargetAndKind() {
        val put = mapOf("id" to "m1", "kind" to "dss", "target" to "tv", "wire" to "opaque")
        assertEquals(true, suite("mailboxPut", put))
        // An unknown kind is refused.
        assertEquals("invalid", app.call(SUITE, "mailboxPut", put + ("kind" to "xyz")).errorCode)
        assertNull(suite("mailboxTake", mapOf("target" to "tv", "kind" to "dso")))
        assertEquals("opaque", (suite("mailboxTake", mapOf("target" to "tv", "kind" to "dss")) as Map<*, *>)["wire"])
        // Taking removes the item, so a second take of the same target and kind gives null.
        assertNull(suite("mailboxTake", mapOf("target" to "tv", "kind" to "dss")))

        // A sister's mailbox, through its provider.
        val items = Uri.parse("content://com.pridedor.dopass.suite.mailbox/items")
        install("com.pridedor.dopass")
        val row = ContentValues().apply { put("id", "m2"); put("kind", "dso"); put("target", "phone"); put("wire", "w2") }
        // An insert answers with the items URI followed by the new id.
        assertEquals("$items/m2", app.contentResolver.insert(items, row).toString())
        app.contentResolver.query(items, null, "target=? AND kind=? AND id=?", arrayOf("phone", "dso", ""), null)!!
            .use { it.moveToFirst(); assertEquals("w2", it.getString(it.getColumnIndex("wire"))) }
        // The app's take finds m2 in the sister's mailbox and removes it there, so the delete
        // below matches nothing.
        assertEquals("w2", (suite("mailboxTake", mapOf("target" to "phone", "kind" to "dso")) as Map<*, *>)["wire"])
        assertEquals(0, app.contentResolver.delete(Uri.parse("$items/m2"), null, null))
    }

    @Test
    fun voiceConfigAndSpeakQueueOfDoChat() {
        suite("publishVoice", mapOf("engine" to "piper", "voiceName" to "fr-siwis", "rate" to 1.0))
        // Without the dochat package installed, there is no config to read and nothing can be
        // queued.
        assertNull(suite("queryDoChatVoice"))
        assertEquals(false, suite("enqueueSpeak", mapOf("text" to "Bonjour")))

        val dochat = install("app.pridedor.dochat")
        SuiteVoiceStore.writeConfig(dochat, "cloud", "nova", "en-US", "1.2", "1.0", "0.8", false)
        assertEquals(
            mapOf("engine" to "cloud", "voiceName" to "nova", "voiceLocale" to "en-US", "rate" to "1.2", "pitch" to "1.0", "volume" to "0.8", "signature" to false),
            suite("queryDoChatVoice"),
        )
        assertEquals(true, suite("enqueueSpeak", mapOf("text" to "Bonjour")))
        assertEquals(true, suite("enqueueSpeak", mapOf("text" to "à tous")))

        // DoChat's own plug-in takes the queued text, once.
        val dochatMessenger = BinaryMessenger()
        // The plug-in attached with the dochat context reads that package's own store, so
        // takeSpeak returns what the app queued there.
        PrideDorSuiteAuthPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(dochat, dochatMessenger))
        // Both queued texts come back joined by a newline, and the queue is empty afterwards.
        assertEquals("Bonjour\nà tous", DartSide.call(dochatMessenger, SUITE, "takeSpeak", null).value)
        assertNull(DartSide.call(dochatMessenger, SUITE, "takeSpeak", null).value)

        SuiteVoiceStore.writeSpeak(app, "reste")
        // clearSpeak drops the text pending in the app's own queue.
        suite("clearSpeak")
        assertNull(suite("takeSpeak"))
    }

    @Test
    fun probePackagesAnswersForSuitePackagesOnly() {
        install("com.pridedor.dopass")
        // Only suite packages get an answer: the installed sister is true, the uninstalled second
        // package is false, and org.example is left out.
        assertEquals(
            mapOf("com.pridedor.dopass" to true, "com.pridedor.app" to false),
            suite("probePackages", mapOf("packages" to listOf("com.pridedor.dopass", "com.pridedor.app", "org.example"))),
        )
    }

    @Test
    fun guardRefusesUnknownCallersAndForeignSigners() {
        SuiteSessionStore.write(app, "own-dev", "own-tok")
        SuiteVaultStore.write(app, "mk-own", "u1", true)
        SuiteVoiceStore.writeConfig(app, "system", "", "", "", "", "", true)
        // Same package name as the sister, but a different signer.
        val foreign = PackageInfo().apply { packageName = "com.pridedor.dopass"; signatures = arrayOf(OTHER_SIGNER) }
        pm.installPackage(foreign)
        // Both an unknown package and a foreign-signed sister must read empty cursors and have
        // inserts refused with null.
        for (caller in listOf("org.example.spy", "com.pridedor.dopass")) {
            serve(app, caller)
            for (path in listOf("suite.session/session", "suite.vault/vault", "suite.voice/voice")) {
                app.contentResolver.query(Uri.parse("content://${app.packageName}.$path"), null, null, null, null)!!
                    .use { assertEquals("$caller reads $path", 0, it.count) }
            }
            val row = ContentValues().apply { put("id", "x"); put("kind", "dss"); put("target", "t"); put("wire", "w"); put("text", "hi") }
            assertNull(app.contentResolver.insert(Uri.parse("content://${app.packageName}.suite.mailbox/items"), row))
            assertNull(app.contentResolver.insert(Uri.parse("content://${app.packageName}.suite.voice/speak"), row))
        }
        // The same sister signed like the app passes.
        serve(app, "com.pridedor.dopass")
        // Reinstalling the sister with the app's signer lets the same caller read the vault.
        foreign.signatures = arrayOf(OWN_SIGNER)
        pm.installPackage(foreign)
        app.contentResolver.query(Uri.parse("content://${app.packageName}.suite.vault/vault"), null, null, null, null)!!
            .use { assertEquals(1, it.count) }
    }

    companion object {
        /**
         * Two distinct signers built from hex strings; the tests need only that they differ.
         */
        val OWN_SIGNER = Signature("0102030405")
        val OTHER_SIGNER = Signature("0a0b0c0d0e")
    }
}
