/*
 * Exercises the autofill channel's vault calls: publishing a JSON snapshot, locking and unlocking
 * the session, wiping, the one-shot pending save, and the settings and status calls. DspVaultStore
 * is built directly on the same context to read back what the channel stored in filesDir/dsp.
 */
package com.pridedor.donote.autofill

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.pridedor.donote.AUTOFILL
import com.pridedor.donote.MainActivity
import com.pridedor.donote.call
import com.pridedor.donote.launchApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AutofillChannelTest {
    private val app: MainActivity = launchApp()

    /**
     * dspStatus answers a map; the tests read records, sessionUnlocked and pendingSave from it.
     */
    private fun status() = app.call(AUTOFILL, "dspStatus").value as Map<*, *>

    @Test
    fun publishLockUnlockAndWipeTheVault() {
        assertEquals(true, app.call(AUTOFILL, "publishVault", mapOf("snapshot" to SNAPSHOT)).value)
        assertEquals(2, status()["records"])
        assertEquals(true, status()["sessionUnlocked"])
        val files = File(app.filesDir, "dsp").listFiles()!!
        assertTrue(files.isNotEmpty())
        for (f in files) {
            // ISO-8859-1 maps every byte to one character, so any file decodes, and a plaintext
            // run of bytes shows up as a substring.
            val raw = String(f.readBytes(), Charsets.ISO_8859_1)
            // No stored file may hold the password, the card number, the domain or even the record
            // kind as plain bytes.
            for (plain in listOf("hunter2-secret", "4111111111111111", "mail.example.com", "login")) {
                assertFalse("${f.name} holds $plain", raw.contains(plain))
            }
        }

        app.call(AUTOFILL, "lockSession")
        assertEquals(false, status()["sessionUnlocked"])
        // While locked the store returns no secret; unlocking brings the same secret back without
        // republishing.
        assertNull(DspVaultStore(app).readSecret("r1"))
        app.call(AUTOFILL, "unlockSession")
        assertEquals("hunter2-secret", DspVaultStore(app).readSecret("r1")!!.getString("password"))

        assertEquals(true, app.call(AUTOFILL, "wipeSecrets").value)
        assertEquals(0, status()["records"])
        assertEquals(false, status()["sessionUnlocked"])
    }

    @Test
    fun emptySnapshotsAreRefusedAndAnEmptyCorpusLocks() {
        // An empty or missing snapshot is an argument error, while unparsable text is a publish
        // error.
        assertEquals("INVALID_ARGUMENT", app.call(AUTOFILL, "publishVault", mapOf("snapshot" to "")).errorCode)
        assertEquals("INVALID_ARGUMENT", app.call(AUTOFILL, "publishVault", mapOf()).errorCode)
        assertEquals("DSP_PUBLISH", app.call(AUTOFILL, "publishVault", mapOf("snapshot" to "not json")).errorCode)
        // Publishing a snapshot with no records locks a session that was open.
        app.call(AUTOFILL, "unlockSession")
        app.call(AUTOFILL, "publishVault", mapOf("snapshot" to """{"records":[]}"""))
        assertEquals(false, status()["sessionUnlocked"])
    }

    @Test
    fun pendingSaveIsConsumedOnce() {
        DspVaultStore(app).writePendingSave("""{"kind":"login","username":"bob"}""")
        assertEquals(true, status()["pendingSave"])
        assertEquals("""{"kind":"login","username":"bob"}""", app.call(AUTOFILL, "consumePendingSave").value)
        // The first consume returns the JSON text and clears it, so the second gets null.
        assertNull(app.call(AUTOFILL, "consumePendingSave").value)
        assertEquals(false, status()["pendingSave"])
    }

    @Test
    fun settingsAndAutofillState() {
        // The system's picker, as the settings app declares it; an intent that nothing resolves fails.
        val picker = ComponentName("com.android.settings", "com.android.settings.AutofillPicker")
        shadowOf(app.packageManager).addActivityIfNotPresent(picker)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            picker, IntentFilter(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
                // The default category lets startActivity match an implicit intent, and the
                // package scheme matches the intent's package: data.
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            },
        )
        // From here on, an unresolved startActivity throws instead of being recorded.
        shadowOf(app.application).checkActivities(true)
        assertNull(app.call(AUTOFILL, "openAutofillSettings").errorCode)
        // The started intent names this app as the service to choose.
        val started: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
        assertEquals(false, app.call(AUTOFILL, "isAutofillEnabled").value)
        assertTrue(app.call(AUTOFILL, "noSuchMethod").notImplemented)
    }

    companion object {
        /**
         * LOGIN and CARD are the two records of SNAPSHOT, which AutofillServiceTest publishes too;
         * the fill tests look for ids r1 and r2.
         */
        val LOGIN: JSONObject = JSONObject()
            .put("id", "r1").put("kind", "login").put("title", "Mail")
            .put("username", "alice").put("password", "hunter2-secret")
            .put("domains", JSONArray().put("mail.example.com"))
        val CARD: JSONObject = JSONObject()
            .put("id", "r2").put("kind", "card").put("title", "Visa").put("holder", "Alice Martin")
            .put("number", "4111111111111111").put("expMonth", "09").put("expYear", "2031").put("cvv", "737")
        val SNAPSHOT: String = JSONObject().put("records", JSONArray().put(LOGIN).put(CARD)).toString()
    }
}
