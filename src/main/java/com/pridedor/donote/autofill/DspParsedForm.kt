/*
 * Holds the fields read from one form, along with its web domain and package. It answers which
 * kinds of data the form asks for by checking the roles its fields carry.
 */
package com.pridedor.donote.autofill

import android.view.autofill.AutofillId

/** Everything the engine could read off one Assist structure. */
data class DspParsedForm(
    val fields: List<DspField>,
    /** Browser host, when known. */
    val webDomain: String?,
    /** The requesting app package, when known. */
    val clientPackage: String?,
) {
    /**
     * Each has* flag is true when at least one field has a role from its group. One form can set
     * several flags, and UNKNOWN sets none.
     */
    val hasLogin: Boolean get() = fields.any { it.role == DspRole.USERNAME || it.role == DspRole.PASSWORD || it.role == DspRole.EMAIL }
    val hasCard: Boolean get() = fields.any { it.role == DspRole.CARD_NUMBER || it.role == DspRole.CARD_CVV || it.role == DspRole.CARD_EXP_MONTH || it.role == DspRole.CARD_EXP_YEAR || it.role == DspRole.CARD_EXP_DATE }
    val hasIdentity: Boolean get() = fields.any { it.role == DspRole.NAME || it.role == DspRole.FIRST_NAME || it.role == DspRole.LAST_NAME || it.role == DspRole.PHONE || it.role == DspRole.COMPANY }
    val hasAddress: Boolean get() = fields.any { it.role == DspRole.ADDRESS || it.role == DspRole.CITY || it.role == DspRole.POSTAL_CODE || it.role == DspRole.COUNTRY }

    /**
     * The result keeps the fields' order, including repeats. Passing no roles gives an empty
     * array.
     */
    fun idsFor(vararg roles: DspRole): Array<AutofillId> =
        fields.filter { it.role in roles }.map { it.id }.toTypedArray()
}
