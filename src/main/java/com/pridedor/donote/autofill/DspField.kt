package com.pridedor.donote.autofill

import android.view.autofill.AutofillId

/** Champ d'un formulaire tel que détecté par le Service autofill. */
data class DspField(val id: AutofillId, val role: DspRole)
