/*
 * Answers Android autofill fill and save requests from stored vault records. A fill request parses
 * the latest screen structure into role-tagged fields and matches them against the vault index. It
 * then adds either filled datasets, when the session is unlocked and the secret is readable, or
 * datasets that require authentication, plus save hints. A save request merges typed text from
 * every context and keeps it only if a username, password or card number is present. It then
 * stores the result as a pending save and brings the main activity forward with a deep link.
 */
package com.pridedor.donote.autofill

import android.app.assist.AssistStructure
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.view.autofill.AutofillId
import com.pridedor.donote.MainActivity

/**
 * Service de remplissage automatique DSP.
 *
 * Ce service n'ouvre aucun réseau. Il analyse la structure (AutofillId + rôles), lit l'index
 * des coffres DSP, filtre par rôles, et propose au champ des datasets remplis ou
 * d'authentification.
 */
class DoNoteAutofillService : AutofillService() {

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        try {
            // Only the most recent context is parsed for filling; with no contexts the request
            // gets a null response.
            val structure = request.fillContexts.lastOrNull()?.structure
            if (structure == null) {
                callback.onSuccess(null); return
            }
            // Anti-boucle : ne pas s'autoremplir soi-même.
            if (isSelf(structure)) {
                callback.onSuccess(null); return
            }

            val form = DspAssist.parse(structure)
            if (form.fields.isEmpty()) {
                callback.onSuccess(null); return
            }

            val store = DspVaultStore(this)
            val matches = DspAssist.match(form, store.readIndex())

            val unlocked = store.isSessionUnlocked()
            val builder = FillResponse.Builder()
            // Each authentication dataset takes the next integer. With the vault locked, two card
            // records and a CVV field on the form, the datasets get 7100, 7101, 7102 and 7103 in
            // record order.
            var authReq = 7100
            for (record in matches) {
                val kind = record.optString("kind")
                if (unlocked) {
                    val secret = store.readSecret(record.optString("id"))
                    if (secret == null) {
                        // Secret illisible : proposer un dataset d'authentification.
                        builder.addDataset(
                            DspAssist.buildAuthDataset(this, form, record, authReq++, false)
                        )
                    } else {
                        // A null result adds nothing for this record, yet the separate CVV dataset
                        // below can still be added.
                        DspAssist.buildFilledDataset(this, form, record, secret, false)
                            ?.let { builder.addDataset(it) }
                        // CVV carte : dataset d'authentification distinct, qui inclut le code
                        // de sécurité après une authentification fraîche.
                        if (kind == "card" && form.fields.any { it.role == DspRole.CARD_CVV }) {
                            builder.addDataset(
                                DspAssist.buildAuthDataset(this, form, record, authReq++, true)
                            )
                        }
                    }
                } else {
                    // Coffre verrouillé : proposer un dataset d'authentification.
                    // Carte avec champ CVV : dataset d'authentification distinct incluant le CVV.
                    builder.addDataset(
                        DspAssist.buildAuthDataset(this, form, record, authReq++, false)
                    )
                    if (kind == "card" && form.fields.any { it.role == DspRole.CARD_CVV }) {
                        builder.addDataset(
                            DspAssist.buildAuthDataset(this, form, record, authReq++, true)
                        )
                    }
                }
            }
            // Indice « enregistrer ».
            DspAssist.applySaveInfo(builder, form)
            // Any exception, including one from build(), is caught below and turned into a null
            // response, so the form shows no suggestions.
            callback.onSuccess(builder.build())
        } catch (e: Exception) {
            // Panne autofill => dégradation gracieuse : aucune réponse.
            callback.onSuccess(null)
        }
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        try {
            val structure = request.fillContexts.lastOrNull()?.structure
            if (structure == null) { callback.onFailure("DSP: structure absente"); return }
            val form = DspAssist.parse(structure)
            // Agréger les valeurs tapées sur tous les contextes (login multi-étapes possible).
            val values = HashMap<AutofillId, String>()
            // Contexts are visited in order, and a later non-empty value overwrites an earlier one
            // for the same AutofillId.
            for (fc in request.fillContexts) {
                collectValues(fc.structure, values)
            }
            val obj = DspAssist.collectSave(form, values)
            // At least one of these three keys must be non-empty; values under other keys alone
            // end in onFailure.
            if (obj.optString("password").isEmpty() && obj.optString("number").isEmpty()
                && obj.optString("username").isEmpty()
            ) {
                callback.onFailure("DSP: rien à enregistrer"); return
            }
            // The pending save is written before replying and launching, so it is already stored
            // when the deep link reaches the activity.
            DspVaultStore(this).writePendingSave(obj.toString())
            callback.onSuccess()
            // Amener DoNote au premier plan pour traiter l'enregistrement en attente.
            val launch = Intent(this, MainActivity::class.java).apply {
                data = Uri.parse("donote://dsp/save")
                // NEW_TASK is required to start an activity from a service context; SINGLE_TOP
                // reuses an instance already on top rather than stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(launch)
        } catch (e: Exception) {
            callback.onFailure("DSP: échec enregistrement")
        }
    }

    // ---------- utilitaires ----------

    private fun isSelf(structure: AssistStructure): Boolean {
        val comp = structure.activityComponent
        // A null component compares unequal, so such a structure is not treated as this app's own.
        return comp?.packageName == packageName
    }

    private fun collectValues(structure: AssistStructure, out: MutableMap<AutofillId, String>) {
        for (i in 0 until structure.windowNodeCount) {
            collectNode(structure.getWindowNodeAt(i).rootViewNode, out)
        }
    }

    /**
     * Depth-first walk that keeps only text values, trimmed. Whitespace-only entries are dropped,
     * so they cannot overwrite a value collected from an earlier context.
     */
    private fun collectNode(node: AssistStructure.ViewNode, out: MutableMap<AutofillId, String>) {
        val id = node.autofillId
        val value = node.autofillValue
        if (id != null && value != null && value.isText) {
            val text = value.textValue?.toString()?.trim().orEmpty()
            if (text.isNotEmpty()) out[id] = text
        }
        for (i in 0 until node.childCount) {
            collectNode(node.getChildAt(i), out)
        }
    }
}
