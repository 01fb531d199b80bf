/*
 * Lists the roles a form field can be given. The form's checks group these roles, and UNKNOWN
 * belongs to no group.
 */
package com.pridedor.donote.autofill

/** Field classes DoNote can fill. */
enum class DspRole {
    USERNAME, PASSWORD, EMAIL,
    CARD_NUMBER, CARD_HOLDER, CARD_EXP_MONTH, CARD_EXP_YEAR, CARD_EXP_DATE, CARD_CVV,
    NAME, FIRST_NAME, LAST_NAME, PHONE,
    ADDRESS, CITY, POSTAL_CODE, COUNTRY,
    COMPANY,
    UNKNOWN,
}
