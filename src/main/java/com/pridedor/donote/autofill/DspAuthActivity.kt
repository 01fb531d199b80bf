package com.pridedor.donote.autofill

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.view.autofill.AutofillManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Relais d'authentification autofill.
 *
 * Le dataset « déverrouiller » cible cette activité. Si la session coffre est encore ouverte
 * et qu'aucun CVV n'est demandé, elle renvoie directement le dataset rempli. Sinon elle
 * déclenche la BiometricPrompt système (biométrie forte, toute biométrie sur API 28-29, ou code de
 * l'appareil) ; au succès elle ouvre la session puis rend le dataset.
 */
class DspAuthActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Interdire les captures d'écran du relais.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        super.onCreate(savedInstanceState)

        // Autofill and AutofillManager only exist from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setResult(Activity.RESULT_CANCELED); finish(); return
        }
        val recordId = intent.getStringExtra(DspAssist.EXTRA_RECORD_ID) ?: ""
        if (recordId.isEmpty()) {
            setResult(Activity.RESULT_CANCELED); finish(); return
        }
        val store = DspVaultStore(this)
        val includeCvv = intent.getBooleanExtra(DspAssist.EXTRA_INCLUDE_CVV, false)

        // Fast-path : session déjà ouverte ET pas de CVV demandé → remplir directement.
        // Si un CVV est demandé, on force une authentification fraîche.
        if (store.isSessionUnlocked() && !includeCvv) {
            deliver(store, recordId); return
        }
        promptThenDeliver(store, recordId)
    }

    private fun promptThenDeliver(store: DspVaultStore, recordId: String) {
        // API 28-29 cannot pair a strong biometric with the device credential: any biometric there.
        val biometric = if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.Q) {
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        }
        val authenticators = biometric or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        val canAuth = BiometricManager.from(this).canAuthenticate(authenticators)
        // The call is cancelled when none of these authenticators is usable, for example when no
        // screen lock is set.
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            setResult(Activity.RESULT_CANCELED); finish(); return
        }

        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Opening the session lets later fill requests offer filled datasets without
                    // this relay.
                    store.unlockSession()
                    deliver(store, recordId)
                }

                // Errors include the user dismissing the prompt. All of them cancel the fill.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    setResult(Activity.RESULT_CANCELED); finish()
                }

                override fun onAuthenticationFailed() {
                    // Échec de tentative : on laisse le système re-prompter (pas de fermeture).
                }
            },
        )

        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("PrideDor Secure Pass")
            .setSubtitle("Déverrouiller pour remplir ce champ")
            .setAllowedAuthenticators(authenticators)
            .build()
        prompt.authenticate(info)
    }

    /** Déchiffre le secret, construit le dataset filtré (CVV inclus ou non), renvoie le résultat. */
    private fun deliver(store: DspVaultStore, recordId: String) {
        // The form comes from the intent extras. Without them the result is cancelled.
        val form = DspAssist.parsedFromBundle(intent.extras)
        val record = store.readIndex().firstOrNull { it.optString("id") == recordId }
        val secret = store.readSecret(recordId)
        if (form == null || record == null || secret == null) {
            setResult(Activity.RESULT_CANCELED); finish(); return
        }
        val includeCvv = intent.getBooleanExtra(DspAssist.EXTRA_INCLUDE_CVV, false)
        val dataset = DspAssist.buildFilledDataset(this, form, record, secret, includeCvv)
        if (dataset == null) {
            setResult(Activity.RESULT_CANCELED); finish(); return
        }
        // The framework fills the fields with the dataset passed under
        // EXTRA_AUTHENTICATION_RESULT.
        val reply = Intent().putExtra(
            AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset
        )
        setResult(Activity.RESULT_OK, reply)
        finish()
    }
}
