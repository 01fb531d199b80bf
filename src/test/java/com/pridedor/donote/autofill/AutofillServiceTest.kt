/*
 * Tests the autofill service and its authentication relay without a device. structure builds
 * AssistStructure trees with ViewNodeBuilder and reflection. fill and the save test call the
 * service directly, with framework callbacks whose binder interfaces are dynamic proxies that
 * record each call. authIntent recovers the intent behind a dataset's authentication PendingIntent
 * so DspAuthActivity can be started as the framework would. The service, store and relay share the
 * application's vault files, so each test publishes, locks or unlocks through store first, and
 * fill must run before authIntent.
 */
package com.pridedor.donote.autofill

import android.app.Activity
import android.app.KeyguardManager
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import androidx.biometric.BiometricPrompt
import com.pridedor.donote.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AutofillServiceTest {
    /**
     * The application context, so store works on the same vault the service uses.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val store = DspVaultStore(context)
    /**
     * setupService creates the service and runs its onCreate.
     */
    private val service = Robolectric.setupService(DoNoteAutofillService::class.java)

    /**
     * One form field: its autofill id, a single hint and an optional current text.
     */
    private class F(val id: Int, val hint: String, val value: String? = null)

    private fun structure(pkg: String, webDomain: String?, vararg fields: F): AssistStructure {
        // The root carries the web domain when one is given, and each field becomes a text child
        // with one hint.
        val root = AssistStructure.ViewNodeBuilder()
        root.setAutofillId(AutofillId(1))
        webDomain?.let { root.setWebDomain(it) }
        root.setChildCount(fields.size)
        fields.forEachIndexed { i, f ->
            val child = root.newChild(i)
            child.setAutofillId(AutofillId(f.id))
            child.setAutofillType(View.AUTOFILL_TYPE_TEXT)
            child.setAutofillHints(arrayOf(f.hint))
            f.value?.let { child.setAutofillValue(AutofillValue.forText(it)) }
        }
        val s = AssistStructure()
        // Sets the private field behind getActivityComponent, which reports the requesting
        // package; the class name is arbitrary.
        field(AssistStructure::class.java, "mActivityComponent").set(s, ComponentName(pkg, "$pkg.Login"))
        // A WindowNode made without running a constructor, then given the built root through its
        // private field.
        val window = unsafeAllocate(AssistStructure.WindowNode::class.java)
        field(AssistStructure.WindowNode::class.java, "mRoot").set(window, root.viewNode)
        // Appends the window to the structure's own list, so getWindowNodeCount and
        // getWindowNodeAt see it.
        @Suppress("UNCHECKED_CAST")
        (field(AssistStructure::class.java, "mWindowNodes").get(s) as ArrayList<Any>).add(window)
        return s
    }

    /**
     * A web login in a browser: username at id 2, password at id 3.
     */
    private val loginForm get() = structure("com.android.chrome", "mail.example.com", F(2, "username"), F(3, "password"))
    /**
     * A native card form with number 4, holder 5, expiry 6 and security code 7; cc-name is an HTML
     * autocomplete token rather than an Android hint constant.
     */
    private val cardForm get() = structure("com.shop", null, F(4, "creditCardNumber"), F(5, "cc-name"), F(6, "creditCardExpirationDate"), F(7, "creditCardSecurityCode"))

    private fun fill(s: AssistStructure): FillResponse? {
        val calls = HashMap<String, Array<Any?>?>()
        // One context whose focused field is id 2, with request id 1 and no flags.
        val request = FillRequest(1, listOf(FillContext(1, s, AutofillId(2))), listOf(), null, 0, null, null)
        service.onFillRequest(request, CancellationSignal(), FillCallback(recorder(IFillCallback::class.java, calls), 1))
        // getValue throws if the service answered through onFailure instead; a null response means
        // nothing to fill.
        return calls.getValue("onSuccess")!![0] as FillResponse?
    }

    @Test
    fun lockedLoginFormGetsAnAuthenticationDatasetForTheMatchingRecord() {
        // Publishing opens the session, so it is locked explicitly.
        store.publish(AutofillChannelTest.SNAPSHOT)
        store.lockSession()
        val datasets = fill(loginForm)!!.datasets!!
        // While locked, the matching login comes as one dataset that needs authentication.
        assertEquals(1, datasets.size)
        assertNotNull(datasets[0].authentication)
        // 7100 is the request code the service is expected to give the relay's PendingIntent;
        // FLAG_NO_CREATE only finds one that already exists.
        val relay = authIntent(7100)
        assertEquals("r1", relay.getStringExtra(DspAssist.EXTRA_RECORD_ID))
        assertEquals(DspAuthActivity::class.java.name, relay.component!!.className)
    }

    @Test
    fun unlockedLoginFormIsFilledWithSaveInfoOnThePassword() {
        store.publish(AutofillChannelTest.SNAPSHOT)
        val response = fill(loginForm)!!
        val dataset = response.datasets!!.single()
        assertNull(dataset.authentication)
        assertEquals(listOf("alice", "hunter2-secret"), texts(dataset))
        // Save info requires the password field and treats the username as optional.
        assertArrayEquals(arrayOf(AutofillId(3)), response.saveInfo!!.requiredIds)
        assertArrayEquals(arrayOf(AutofillId(2)), response.saveInfo!!.optionalIds)
    }

    @Test
    fun unlockedCardFormIsFilledWithoutCvvAndGetsACvvAuthenticationDataset() {
        store.publish(AutofillChannelTest.SNAPSHOT)
        val response = fill(cardForm)!!
        // Two datasets: the card filled without its security code, and a second one for the code
        // that needs authentication.
        val (filled, cvv) = response.datasets!!
        // Number, holder, then the expiry as month, a slash and the year's last two digits.
        assertEquals(listOf("4111111111111111", "Alice Martin", "09/31"), texts(filled))
        assertNotNull(cvv.authentication)
        // The relay's intent asks for the security code to be included.
        assertTrue(authIntent(7100).getBooleanExtra(DspAssist.EXTRA_INCLUDE_CVV, false))
        assertEquals(SaveInfo.SAVE_DATA_TYPE_CREDIT_CARD, response.saveInfo!!.type)
    }

    @Test
    fun ownFormsAndFormsWithoutKnownFieldsGetNoResponse() {
        store.publish(AutofillChannelTest.SNAPSHOT)
        // Forms of this app itself get no response, and neither do forms with no known hint.
        assertNull(fill(structure(context.packageName, null, F(2, "username"), F(3, "password"))))
        assertNull(fill(structure("com.other", null, F(2, "favouriteColour"))))
    }

    @Test
    fun anAppIsOfferedLoginsOnlyForThePackagesSavedWithThem() {
        store.publish(AutofillChannelTest.SNAPSHOT)
        val appForm = structure("com.example.mail", null, F(2, "username"), F(3, "password"))
        // Without a web domain, a login is offered only to a package listed in its packages array:
        // no datasets at first, then one after republishing with the package.
        assertNull(fill(appForm)!!.datasets)
        val saved = JSONObject(AutofillChannelTest.LOGIN.toString()).put("packages", JSONArray().put("com.example.mail"))
        store.publish(JSONObject().put("records", JSONArray().put(saved)).toString())
        assertEquals(listOf("alice", "hunter2-secret"), texts(fill(appForm)!!.datasets!!.single()))
    }

    @Test
    fun eachFieldGetsTheValueOfItsOwnRole() {
        val identity = JSONObject().put("id", "r3").put("kind", "identity").put("fullName", "Alice Martin")
            .put("lastName", "Martin").put("address", "1 rue Haute").put("city", "Lyon")
        store.publish(JSONObject().put("records", JSONArray().put(AutofillChannelTest.CARD).put(identity)).toString())
        // Against a card number and a company field, the card's dataset fills only the number.
        val card = fill(structure("com.shop", null, F(4, "creditCardNumber"), F(8, "company")))!!.datasets!!.first()
        assertEquals(listOf(AutofillId(4)), card.fieldIds)
        val form = structure("com.shop", null, F(2, "given-name"), F(3, "family-name"), F(4, "street-address"), F(5, "address-level2"))
        // given-name takes the first word of fullName, family-name takes lastName, street-address
        // takes address and address-level2 takes city.
        assertEquals(listOf("Alice", "Martin", "1 rue Haute", "Lyon"), texts(fill(form)!!.datasets!!.single()))
    }

    @Test
    fun saveCollectsValuesOverAllContextsAndOpensTheApp() {
        val first = structure("com.android.chrome", "mail.example.com", F(2, "username", "bob"))
        val second = structure("com.android.chrome", "mail.example.com", F(2, "username"), F(3, "password", "pa55word"))
        val calls = HashMap<String, Array<Any?>?>()
        // Values are gathered across both contexts: the username from the first and the password
        // from the second.
        service.onSaveRequest(
            SaveRequest(arrayListOf(FillContext(1, first, AutofillId(2)), FillContext(2, second, AutofillId(3))), Bundle(), arrayListOf()),
            saveCallback(calls),
        )
        assertTrue(calls.containsKey("onSuccess"))
        val saved = JSONObject(store.consumePendingSave()!!)
        assertEquals("bob", saved.getString("username"))
        assertEquals("pa55word", saved.getString("password"))
        assertEquals("https://mail.example.com", saved.getString("url"))
        // The service then opens MainActivity on the save deep link.
        val launch = shadowOf(service).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("donote://dsp/save", launch.dataString)

        // With no values and no domain the save fails and nothing is left pending.
        val empty = structure("com.android.chrome", null, F(2, "username"), F(3, "password"))
        val failed = HashMap<String, Array<Any?>?>()
        service.onSaveRequest(SaveRequest(arrayListOf(FillContext(3, empty, AutofillId(2))), Bundle(), arrayListOf()), saveCallback(failed))
        assertTrue(failed.containsKey("onFailure"))
        assertNull(store.consumePendingSave())
    }

    @Test
    fun relayFillsAtOnceWhileUnlocked() {
        store.publish(AutofillChannelTest.SNAPSHOT)
        store.lockSession()
        fill(loginForm)
        // The session is unlocked after the fill, so the relay answers at once with the filled
        // dataset instead of prompting.
        store.unlockSession()
        val activity = Robolectric.buildActivity(DspAuthActivity::class.java, authIntent(7100)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The filled dataset comes back in EXTRA_AUTHENTICATION_RESULT, the extra the framework
        // reads from the relay's result.
        val dataset = shadowOf(activity).resultIntent.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)!!
        assertEquals(listOf("alice", "hunter2-secret"), texts(dataset))
    }

    @Test
    fun relayAsksForBiometricsWhileLockedThenOpensTheSession() {
        val activity = promptingRelay()
        // The relay is still open because it waits for the prompt.
        assertTrue(!activity.isFinishing)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Runs the tasks that the prompt's result posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(store.isSessionUnlocked())
    }

    @Test
    fun relayCancelsOnBiometricErrorAndOnAMissingRecord() {
        val denied = promptingRelay()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "cancelled")
        shadowOf(Looper.getMainLooper()).idle()
        // A cancelled prompt cancels the relay and finishes it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).resultCode)
        assertTrue(denied.isFinishing)

        store.unlockSession()
        // A record id the vault lacks cancels the relay even while unlocked.
        val missing = authIntent(7100).putExtra(DspAssist.EXTRA_RECORD_ID, "gone")
        val orphan = Robolectric.buildActivity(DspAuthActivity::class.java, missing).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(orphan).resultCode)
    }

    @Test
    fun relayPromptsOnApi29WhereStrongBiometricsWithTheDeviceCredentialIsUnsupported() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field set through reflection; finally restores it even if the
        // launch throws, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val activity = try {
            shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
            promptingRelay()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertTrue(!activity.isFinishing)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** The relay as a locked login form's authentication dataset starts it, a sensor at hand. */
    private fun promptingRelay(): DspAuthActivity {
        store.publish(AutofillChannelTest.SNAPSHOT)
        store.lockSession()
        fill(loginForm)
        // Reports a biometric sensor that can authenticate.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // Idling runs the tasks the relay posted during setup before the test answers the prompt.
        return Robolectric.buildActivity(DspAuthActivity::class.java, authIntent(7100)).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The intent behind an authentication dataset's sender, as the framework would start it. */
    private fun authIntent(requestCode: Int): Intent {
        // FLAG_NO_CREATE returns only a PendingIntent that fill already made with this request
        // code and an intent equal to this one apart from extras.
        val pending = PendingIntent.getActivity(
            context, requestCode, Intent(context, DspAuthActivity::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        // Copies the saved intent, so a putExtra on the result leaves the saved one unchanged.
        return Intent(shadowOf(pending).savedIntent)
    }

    /**
     * The text of each filled value, in field order.
     */
    private fun texts(d: Dataset) = d.fieldValues!!.map { it.textValue.toString() }

    /**
     * SaveCallback's constructor is hidden, so it is made accessible and given a recording proxy.
     */
    private fun saveCallback(calls: MutableMap<String, Array<Any?>?>): SaveCallback =
        SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }
            .newInstance(recorder(ISaveCallback::class.java, calls))

    /**
     * Each call stores its arguments under the method name, with the latest call winning, and
     * returns null.
     */
    private fun <T> recorder(type: Class<T>, calls: MutableMap<String, Array<Any?>?>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> calls[m.name] = args; null })

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    /**
     * allocateInstance creates an object without running any constructor, so only the fields set
     * afterwards hold values.
     */
    private fun unsafeAllocate(type: Class<*>): Any {
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, type)
    }
}
