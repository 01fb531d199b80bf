/*
 * Turns an autofill request's view tree into typed form fields and builds the datasets and save
 * info the autofill service returns. parse walks every window, classifies each fillable node into
 * a DspRole and keeps the first web domain it meets. match then picks stored JSON entries for that
 * form. A locked dataset (buildAuthDataset) carries the field list in its intent; the activity
 * rebuilds it with parsedFromBundle and fills through buildFilledDataset and valueFor. collectSave
 * maps the values a user typed back into a record-shaped JSONObject.
 */
package com.pridedor.donote.autofill

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.service.autofill.SaveInfo
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject

/**
 * Analyse du formulaire (parse) et construction des reponses AutofillService.
 */
object DspAssist {

    /**
     * Extra keys shared by fieldBundle, parsedFromBundle and the authentication intent; both sides
     * must use these same constants.
     */
    const val EXTRA_RECORD_ID = "dsp_record_id"
    const val EXTRA_INCLUDE_CVV = "dsp_include_cvv"
    const val EXTRA_FIELD_IDS = "dsp_field_ids"
    const val EXTRA_FIELD_ROLES = "dsp_field_roles"
    const val EXTRA_WEB_DOMAIN = "dsp_web_domain"
    const val EXTRA_CLIENT_PKG = "dsp_client_pkg"

    /**
     * Windows are scanned in index order and their trees depth-first, so field order follows the
     * view hierarchy and the first non-empty domain wins.
     */
    fun parse(structure: AssistStructure): DspParsedForm {
        val found = mutableListOf<DspField>()
        var webDomain: String? = null
        val clientPkg = structure.activityComponent?.packageName
        for (i in 0 until structure.windowNodeCount) {
            // The callback assigns webDomain only while it is still null or empty, so later
            // domains from nested frames or other windows are ignored.
            walk(structure.getWindowNodeAt(i).rootViewNode, found) { domain ->
                if (webDomain.isNullOrEmpty() && domain.isNotEmpty()) webDomain = domain
            }
        }
        return DspParsedForm(found, webDomain, clientPkg)
    }

    /** Entrees correspondantes au formulaire (8 au plus), groupees par type. */
    fun match(parsed: DspParsedForm, index: List<JSONObject>): List<JSONObject> {
        // Entries are added in category order (logins, cards, identities, addresses), and the
        // final take(8) cuts from the end, so later categories are dropped first.
        val out = mutableListOf<JSONObject>()
        // Deduplicates by id; entries with an empty id are never added.
        val seen = HashSet<String>()
        fun add(e: JSONObject) {
            val id = e.optString("id")
            if (id.isNotEmpty() && seen.add(id)) out += e
        }
        // Login entries are offered only when their domains or saved packages match this form (see
        // domainsMatch); cards are not filtered by site.
        if (parsed.hasLogin) {
            index.filter { it.optString("kind") == "login" && domainsMatch(it, parsed.webDomain, parsed.clientPackage) }
                .forEach(::add)
        }
        if (parsed.hasCard) index.filter { it.optString("kind") == "card" }.forEach(::add)
        // Identity and address suggestions are skipped on login forms. take(4) runs before
        // deduplication, so an identity already added above still uses one of the four address
        // slots.
        if (parsed.hasIdentity && !parsed.hasLogin) {
            index.filter { it.optString("kind") == "identity" }.take(4).forEach(::add)
        }
        if (parsed.hasAddress && !parsed.hasLogin) {
            index.filter { it.optString("kind") == "address" || it.optString("kind") == "identity" }
                .take(4).forEach(::add)
        }
        return out.take(8)
    }

    fun buildAuthDataset(
        context: Context, parsed: DspParsedForm, record: JSONObject,
        requestCode: Int, includeCvv: Boolean
    ): Dataset {
        // The title and subtitle come from the stored record, which may hold only non-secret
        // metadata at this point.
        val presentation = remoteViews(context, displayTitle(record, includeCvv), displaySubtitle(record))
        // The intent carries only the record id, the CVV choice and the field layout; values are
        // resolved later by the activity.
        val fillIntent = Intent(context, DspAuthActivity::class.java).apply {
            putExtra(EXTRA_RECORD_ID, record.optString("id"))
            putExtra(EXTRA_INCLUDE_CVV, includeCvv)
            putExtras(fieldBundle(parsed))
        }
        // requestCode must differ per dataset: PendingIntents that differ only in extras are
        // treated as equal, and FLAG_UPDATE_CURRENT would replace one dataset's extras with
        // another's. On API 31+ a mutability flag is required, and FLAG_MUTABLE lets the system
        // add its own extras when it fires the intent.
        val sender = PendingIntent.getActivity(
            context, requestCode, fillIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        ).intentSender

        val builder = Dataset.Builder(presentation).setAuthentication(sender)
        val kind = record.optString("kind")
        // Each field this kind of record can fill gets a one-space placeholder, which ties the
        // field to the locked dataset so the dataset is offered for that field.
        parsed.fields.filter { roleApplies(it.role, kind, includeCvv) }.forEach { f ->
            builder.setValue(f.id, AutofillValue.forText(" "))
        }
        return builder.build()
    }

    fun buildFilledDataset(
        context: Context, parsed: DspParsedForm, record: JSONObject,
        secrets: JSONObject, includeCvv: Boolean
    ): Dataset? {
        // Deep copy through JSON text, so the display overrides below never change the caller's
        // record.
        val view = JSONObject(record.toString())
        // Display keys from the session secrets override the record's, for example a brand or
        // last4 known only after unlocking.
        for (k in listOf("title", "brand", "last4", "username", "email")) {
            val v = secrets.optString(k)
            if (v.isNotEmpty()) view.put(k, v)
        }
        val presentation = remoteViews(context, displayTitle(view, includeCvv), displaySubtitle(view))
        val builder = Dataset.Builder(presentation)
        var count = 0
        for (f in parsed.fields) {
            // Values come from record plus secrets, not from the display copy; roles that yield
            // null or blank are skipped.
            val value = valueFor(f.role, record, secrets, includeCvv) ?: continue
            builder.setValue(f.id, AutofillValue.forText(value))
            count++
        }
        // A form where no field received a value produces null rather than an empty dataset.
        if (count == 0) return null
        return builder.build()
    }

    fun applySaveInfo(builder: FillResponse.Builder, parsed: DspParsedForm) {
        // Login wins: with a password field the function returns here. A login form with no
        // password field falls through to the card check.
        if (parsed.hasLogin) {
            val required = parsed.idsFor(DspRole.PASSWORD)
            if (required.isEmpty()) { /* pas de SaveInfo */ }
            else {
                val optional = parsed.idsFor(DspRole.USERNAME, DspRole.EMAIL)
                // Only password fields are required to trigger saving; username and email fields
                // are attached as optional ids when present.
                val info = SaveInfo.Builder(
                    SaveInfo.SAVE_DATA_TYPE_PASSWORD or SaveInfo.SAVE_DATA_TYPE_USERNAME, required
                ).apply {
                    if (optional.isNotEmpty()) setOptionalIds(optional)
                }.build()
                builder.setSaveInfo(info)
                return
            }
        }
        if (parsed.hasCard) {
            // A card save is offered only when a card number field exists; holder, expiry and CVV
            // fields are optional.
            val required = parsed.idsFor(DspRole.CARD_NUMBER)
            if (required.isEmpty()) return
            val optional = parsed.idsFor(
                DspRole.CARD_HOLDER, DspRole.CARD_EXP_MONTH, DspRole.CARD_EXP_YEAR,
                DspRole.CARD_EXP_DATE, DspRole.CARD_CVV
            )
            val info = SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_CREDIT_CARD, required).apply {
                if (optional.isNotEmpty()) setOptionalIds(optional)
            }.build()
            builder.setSaveInfo(info)
        }
    }

    /**
     * Ids and role names are stored as two parallel arrays in field order; parsedFromBundle
     * depends on that matching order and length.
     */
    fun fieldBundle(parsed: DspParsedForm): Bundle = Bundle().apply {
        putParcelableArrayList(EXTRA_FIELD_IDS, ArrayList(parsed.fields.map { it.id }))
        putStringArray(EXTRA_FIELD_ROLES, parsed.fields.map { it.role.name }.toTypedArray())
        putString(EXTRA_WEB_DOMAIN, parsed.webDomain)
        putString(EXTRA_CLIENT_PKG, parsed.clientPackage)
    }

    /**
     * Returns null when the extras, either array, or equal lengths are missing, so the caller can
     * tell a broken intent from an empty form.
     */
    fun parsedFromBundle(extras: Bundle?): DspParsedForm? {
        if (extras == null) return null
        val ids = extras.getParcelableArrayList<AutofillId>(EXTRA_FIELD_IDS) ?: return null
        val roles = extras.getStringArray(EXTRA_FIELD_ROLES) ?: return null
        if (ids.size != roles.size) return null
        // A role name that no longer exists in DspRole becomes UNKNOWN instead of failing, and
        // valueFor fills nothing for it.
        val fields = ids.mapIndexed { i, id ->
            DspField(id, runCatching { DspRole.valueOf(roles[i]) }.getOrDefault(DspRole.UNKNOWN))
        }
        return DspParsedForm(
            fields,
            extras.getString(EXTRA_WEB_DOMAIN),
            extras.getString(EXTRA_CLIENT_PKG)
        )
    }

    /** Valeur a saisir pour un role + enregistrement + secrets de session. */
    fun valueFor(role: DspRole, record: JSONObject, secrets: JSONObject, includeCvv: Boolean): String? {
        // Each role is filled only from records of a compatible kind; for example a PASSWORD field
        // gets nothing from a card record. Keys are looked up via secret, which prefers the
        // session secrets.
        val kind = record.optString("kind")
        val v = when (role) {
            // A username field falls back to the email, and an email field on a login record falls
            // back to the username.
            DspRole.USERNAME -> if (kind == "login") secret(secrets, record, "username")
                ?: secret(secrets, record, "email") else null
            DspRole.PASSWORD -> if (kind == "login") secret(secrets, record, "password") else null
            DspRole.EMAIL -> secret(secrets, record, "email")
                ?: if (kind == "login") secret(secrets, record, "username") else null
            DspRole.CARD_NUMBER -> if (kind == "card") secret(secrets, record, "number") else null
            DspRole.CARD_HOLDER -> if (kind == "card") secret(secrets, record, "holder") else null
            DspRole.CARD_EXP_MONTH -> if (kind == "card") secret(secrets, record, "expMonth") else null
            DspRole.CARD_EXP_YEAR -> if (kind == "card") normalizeYear(secret(secrets, record, "expYear")) else null
            DspRole.CARD_EXP_DATE -> if (kind == "card") {
                // These returns leave valueFor as a whole: without both a month and a year no date
                // is produced. Month "3" and year "2027" give "3/27".
                val m = secret(secrets, record, "expMonth") ?: return null
                val y = normalizeYear(secret(secrets, record, "expYear")) ?: return null
                "$m/$y"
            } else null
            DspRole.CARD_CVV -> if (kind == "card" && includeCvv) secret(secrets, record, "cvv") else null
            DspRole.NAME, DspRole.FIRST_NAME -> when (kind) {
                "identity" -> if (role == DspRole.FIRST_NAME) {
                    secret(secrets, record, "firstName")
                        ?: secret(secrets, record, "fullName")?.trim()?.substringBefore(' ')
                } else {
                    // Without fullName, first and last names are joined with a space; if both are
                    // missing, the empty join becomes null.
                    secret(secrets, record, "fullName")
                        ?: listOfNotNull(secret(secrets, record, "firstName"), secret(secrets, record, "lastName"))
                            .joinToString(" ").ifEmpty { null }
                }
                "card" -> secret(secrets, record, "holder")
                else -> null
            }
            DspRole.LAST_NAME -> if (kind == "identity") secret(secrets, record, "lastName") else null
            // Contact and address roles have no kind check, so any record that has the key
            // supplies it.
            DspRole.PHONE -> secret(secrets, record, "phone")
            DspRole.ADDRESS -> secret(secrets, record, "address")
            DspRole.CITY -> secret(secrets, record, "city")
            DspRole.POSTAL_CODE -> secret(secrets, record, "postalCode")
            DspRole.COUNTRY -> secret(secrets, record, "country")
            DspRole.COMPANY -> secret(secrets, record, "company")
            DspRole.UNKNOWN -> null
        }
        // Whitespace-only results are treated as no value, which also keeps them out of
        // buildFilledDataset's count.
        return v?.takeIf { it.isNotBlank() }
    }

    /**
     * Empty strings count as missing, so an empty secret falls back to the record's value for the
     * same key.
     */
    private fun secret(secrets: JSONObject, record: JSONObject, key: String): String? =
        secrets.optString(key).takeIf { it.isNotEmpty() }
            ?: record.optString(key).takeIf { it.isNotEmpty() }

    /** Donnees extraites du formulaire pour proposer l'enregistrement. */
    fun collectSave(parsed: DspParsedForm, values: Map<AutofillId, String>): JSONObject {
        // Returns the first non-empty trimmed value among the given roles, checking only the first
        // field of each role; "" if none.
        fun v(vararg roles: DspRole): String {
            for (role in roles) {
                val id = parsed.fields.firstOrNull { it.role == role }?.id ?: continue
                val text = values[id]?.trim().orEmpty()
                if (text.isNotEmpty()) return text
            }
            return ""
        }
        // Kind is chosen by priority card, login, identity, address; a form with none of these is
        // saved as a login.
        val kind = when {
            parsed.hasCard -> "card"
            parsed.hasLogin -> "login"
            parsed.hasIdentity -> "identity"
            parsed.hasAddress -> "address"
            else -> "login"
        }
        val domain = parsed.webDomain.orEmpty()
        // Non-card titles use the web domain, then the client package, then "DSP".
        val title = when (kind) {
            "card" -> "Carte"
            else -> domain.ifEmpty { parsed.clientPackage.orEmpty().ifEmpty { "DSP" } }
        }
        return JSONObject()
            .put("v", 1)
            .put("proto", "DSP")
            .put("kind", kind)
            .put("title", title)
            .put("username", v(DspRole.USERNAME))
            .put("email", v(DspRole.EMAIL))
            .put("password", v(DspRole.PASSWORD))
            .put("url", if (domain.isNotEmpty()) "https://$domain" else "")
            .put("number", v(DspRole.CARD_NUMBER))
            .put("holder", v(DspRole.CARD_HOLDER, DspRole.NAME))
            .put("expMonth", v(DspRole.CARD_EXP_MONTH))
            .put("expYear", v(DspRole.CARD_EXP_YEAR))
            .put("cvv", v(DspRole.CARD_CVV))
            .put("fullName", v(DspRole.NAME, DspRole.FIRST_NAME))
            .put("phone", v(DspRole.PHONE))
            .put("address", v(DspRole.ADDRESS))
            .put("package", parsed.clientPackage.orEmpty())
            .put("webDomain", domain)
    }

    // ---- Parcours de l'arbre d'acces ----

    private fun walk(node: AssistStructure.ViewNode, out: MutableList<DspField>, onDomain: (String) -> Unit) {
        // onDomain is called for every node that has a web domain, including nodes that are not
        // fillable.
        node.webDomain?.let(onDomain)
        val id = node.autofillId
        // Only nodes with an autofill id and an autofill type are considered; nodes that classify
        // as UNKNOWN are left out of the field list.
        if (id != null && node.autofillType != View.AUTOFILL_TYPE_NONE) {
            val role = classify(node)
            if (role != DspRole.UNKNOWN) out.add(DspField(id, role))
        }
        // Children are recursed in order, so a parent's field is added before its descendants'.
        for (i in 0 until node.childCount) walk(node.getChildAt(i), out, onDomain)
    }

    private fun classify(node: AssistStructure.ViewNode): DspRole {
        // Hints, the HTML type, the first name or autocomplete attribute and the resource id entry
        // are lowercased and joined into one blob for substring matching.
        val hints = (node.autofillHints?.joinToString(" ") ?: "").lowercase()
        val htmlType = node.htmlInfo?.attributes
            ?.firstOrNull { it.first.equals("type", true) }?.second?.lowercase().orEmpty()
        val htmlName = node.htmlInfo?.attributes
            ?.firstOrNull { it.first.equals("name", true) || it.first.equals("autocomplete", true) }
            ?.second?.lowercase().orEmpty()
        val idEntry = (node.idEntry ?: "").lowercase()
        val blob = "$hints $htmlType $htmlName $idEntry"

        // Terms are lowercased before matching, so camel-case hints such as "creditCardNumber"
        // match the lowercased blob.
        fun has(vararg t: String) = t.any { blob.contains(it.lowercase()) }

        // Checks run in order and the first match wins: a blob holding both "password" and
        // "username" becomes PASSWORD, and "username" is caught before the generic "name" test
        // below.
        if (has("newPassword", "new-password")) return DspRole.PASSWORD
        if (has("password", "current-password", "passwd", "passwort")) return DspRole.PASSWORD
        if (has("username", "user name", "userid", "login", "user_id")) return DspRole.USERNAME
        if (has("email", "e-mail")) return DspRole.EMAIL
        // "pan" must be a whole token after splitting on non-alphanumerics: "card_pan" matches,
        // while a word that only contains those letters does not.
        if (has("creditCardNumber", "cc-number", "cardnumber", "card-number") ||
            "pan" in blob.split(Regex("[^a-z0-9]+"))) return DspRole.CARD_NUMBER
        if (has("creditCardSecurityCode", "cc-csc", "cvc", "cvv", "cid")) return DspRole.CARD_CVV
        if (has("creditCardExpirationMonth", "cc-exp-month", "expmonth")) return DspRole.CARD_EXP_MONTH
        if (has("creditCardExpirationYear", "cc-exp-year", "expyear")) return DspRole.CARD_EXP_YEAR
        if (has("creditCardExpirationDate", "cc-exp", "expiry", "expiration")) return DspRole.CARD_EXP_DATE
        // The holder test also requires "name" or "holder" in the blob, so a hint that only
        // mentions expiration does not match.
        if (has("creditCardExpiration", "cc-name", "cardholder", "card-holder") &&
            (blob.contains("name") || blob.contains("holder"))) return DspRole.CARD_HOLDER
        // A name hint maps to first or last name when one of those terms also appears, and to NAME
        // only if the blob mentions neither "user" nor "card".
        if (has("personName", "name", "full-name", "fullname")) {
            if (has("given-name", "firstname", "first_name", "prenom")) return DspRole.FIRST_NAME
            if (has("family-name", "lastname", "last_name", "surname")) return DspRole.LAST_NAME
            if (!blob.contains("user") && !blob.contains("card")) return DspRole.NAME
        }
        if (has("phone", "tel", "mobile")) return DspRole.PHONE
        if (has("address-level2", "city", "locality", "ville")) return DspRole.CITY
        if (has("postal-address", "street-address", "address-line", "address")) return DspRole.ADDRESS
        if (has("postal-code", "postcode", "zip")) return DspRole.POSTAL_CODE
        if (has("country", "country-name")) return DspRole.COUNTRY
        if (has("organization", "company", "societe")) return DspRole.COMPANY

        // Repli sur le type d'entree Android
        val t = node.inputType
        val klass = t and InputType.TYPE_MASK_CLASS
        val variation = t and InputType.TYPE_MASK_VARIATION
        when (klass) {
            InputType.TYPE_CLASS_TEXT -> when (variation) {
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> return DspRole.PASSWORD
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> return DspRole.EMAIL
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME -> return DspRole.NAME
                InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS -> return DspRole.ADDRESS
            }
            InputType.TYPE_CLASS_PHONE -> return DspRole.PHONE
        }
        return DspRole.UNKNOWN
    }

    // ---- Correspondance domaines (host exact ou apparente) ----

    private fun domainsMatch(record: JSONObject, webDomain: String?, clientPackage: String?): Boolean {
        // Missing arrays give empty lists and empty strings are dropped, so a record without
        // domains can still match only by package.
        val domains = record.optJSONArray("domains").stringList()
        val packages = record.optJSONArray("packages").stringList()
        val host = normalizeHost(webDomain)
        // A blank or absent web domain skips host matching entirely.
        if (host.isNotEmpty()) {
            for (d in domains) {
                if (hostsMatch(d, host)) return true
            }
        }
        // An app is matched only by a package saved with the record: its name alone proves nothing.
        val pkg = clientPackage?.trim()?.lowercase().orEmpty()
        return pkg.isNotEmpty() && packages.any { it.lowercase() == pkg }
    }

    private fun JSONArray?.stringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
    }

    private fun normalizeHost(host: String?): String {
        var h = (host ?: "").trim().lowercase()
        if (h.startsWith("www.")) h = h.substring(4)
        if (h.endsWith(".")) h = h.dropLast(1)
        return h
    }

    /**
     * Hosts match when equal or when either is a subdomain of the other: "shop.host.test" matches
     * "host.test", but "myhost.test" does not, because the suffix must start with a dot.
     */
    private fun hostsMatch(a: String, b: String): Boolean {
        val x = normalizeHost(a)
        val y = normalizeHost(b)
        if (x.isEmpty() || y.isEmpty()) return false
        return x == y || x.endsWith(".$y") || y.endsWith(".$x")
    }

    /**
     * Four or more characters keep the last two ("2027" gives "27"); two characters are kept;
     * lengths one and three are returned unchanged.
     */
    private fun normalizeYear(raw: String?): String? {
        val y = raw?.trim().orEmpty()
        if (y.isEmpty()) return null
        return if (y.length == 2) y else if (y.length >= 4) y.takeLast(2) else y
    }

    // ---- Presentation ----

    private fun roleApplies(role: DspRole, kind: String, includeCvv: Boolean): Boolean = when (kind) {
        "login" -> role == DspRole.USERNAME || role == DspRole.PASSWORD || role == DspRole.EMAIL
        "card" -> role == DspRole.CARD_NUMBER || role == DspRole.CARD_HOLDER ||
            role == DspRole.CARD_EXP_MONTH || role == DspRole.CARD_EXP_YEAR ||
            role == DspRole.CARD_EXP_DATE || role == DspRole.NAME ||
            (includeCvv && role == DspRole.CARD_CVV)
        "address" -> role == DspRole.ADDRESS || role == DspRole.PHONE || role == DspRole.CITY ||
            role == DspRole.POSTAL_CODE || role == DspRole.COUNTRY
        "identity" -> role == DspRole.NAME || role == DspRole.FIRST_NAME ||
            role == DspRole.LAST_NAME || role == DspRole.EMAIL || role == DspRole.PHONE ||
            role == DspRole.ADDRESS || role == DspRole.CITY || role == DspRole.POSTAL_CODE ||
            role == DspRole.COUNTRY || role == DspRole.COMPANY
        else -> false
    }

    /**
     * The stored title is used when present, otherwise a label for the kind; " · CVV" is appended
     * when the CVV will be filled.
     */
    private fun displayTitle(record: JSONObject, includeCvv: Boolean): String {
        val kind = record.optString("kind")
        val fallback = when (kind) {
            "login" -> "Identifiant"
            "card" -> "Carte bancaire"
            "address" -> "Adresse"
            "identity" -> "Identité"
            else -> "Acme Notes"
        }
        return "DSP · ${record.optString("title").ifEmpty { fallback }}" +
            if (includeCvv) " · CVV" else ""
    }

    /**
     * Logins show the username or else the email; cards show the brand and masked last four, for
     * example "brand ••1234", or a generic label.
     */
    private fun displaySubtitle(record: JSONObject): String = when (record.optString("kind")) {
        "login" -> record.optString("username").ifEmpty { record.optString("email") }
        "card" -> {
            val last4 = record.optString("last4")
            val brand = record.optString("brand")
            when {
                last4.isNotEmpty() && brand.isNotEmpty() -> "$brand ••$last4"
                last4.isNotEmpty() -> "••$last4"
                else -> "Carte"
            }
        }
        else -> "Acme Keys"
    }

    /**
     * Uses the platform's two-line list item layout, with the title in text1 and the subtitle in
     * text2.
     */
    private fun remoteViews(context: Context, title: String, subtitle: String): RemoteViews =
        RemoteViews(context.packageName, android.R.layout.simple_list_item_2).apply {
            setTextViewText(android.R.id.text1, title)
            setTextViewText(android.R.id.text2, subtitle)
        }
}
