/*
 * Keeps an in-memory dictionary of UI strings, seeded with English defaults, and compiles any
 * entry into a Mustache template on request. At start-up, initLocalization first merges a
 * dictionary saved in default shared preferences, stored as a set of JSON-encoded key/value pairs.
 * It then asks the REST interface for the items of the stored or device culture. When that reply
 * carries a body, setLocalizationFromApi stores the culture, merges the body over the current map,
 * writes the whole map back to preferences and then runs an optional restart callback. The same
 * culture string is also filled, with the session id, into URL patterns read from the config
 * repository.
 */
package com.tallerel.easytradegame.domain.localization

import android.app.Application
import android.preference.PreferenceManager
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import java.util.Locale

/**
 * ConfigRepository arrives as a Lazy and is resolved through delegation, so it is not needed while
 * this repository is being constructed.
 */
class LocalizationRepository(
        private val mustacheCompiler: Mustache.Compiler,
        private val gsonConverter: GsonConverter,
        private val restInterface: RESTInterface,
        private val appContext: Application,
        configRepositoryDelegate: Lazy<ConfigRepository>
) {
    /**
     * The Lazy is first read only when one of the URL builders at the end of the class runs.
     */
    private val configRepository: ConfigRepository by configRepositoryDelegate

    /**
     * Defaults stay in use until preferences or the API provide values; merges only add or
     * overwrite keys, so a default key never disappears. In the pattern entries, the escaped
     * dollar keeps Kotlin from treating $ as string interpolation, so the template sees a literal
     * dollar sign before {{value}}. The numbered angle-bracket markers are plain text as far as
     * this class is concerned.
     */
    var localization: MutableMap<String, String> = mutableMapOf(
            "label_language" to "Language",
            "label_languages" to "Select your language",
            "label_create_your_profile" to "Create your Profile",
            "label_profile_creation_in_progress" to "Creating your game profile...",

            "label_terms" to "Privacy policy",
            "label_google" to "Google",

            "label_down" to "Down",
            "label_up" to "Up",
            "label_stop" to "Close Deal",
            "label_positive_deal_closed_title" to "You won!",
            "label_neutral_deal_closed_title" to "So Close!",
            "label_neutral_deal_closed_description" to "Your payout is less than your initial risk amount.\n\nYour goal is to close a deal that covers at least the risk amount",
            "label_collect" to "Collect",
            "label_negative_deal_closed_title" to "Try Again!",
            "label_negative_deal_closed_description" to "Next time try to cover at least the risk amount which is indicated with a dotted line on the chart.\n\nHowever with Markets Game you can not lose more than your risk amount",
            "label_ok" to "OK",

            "label_instruments" to "Instruments",
            "label_risks" to "Risks",

            "label_up_down_title" to "Up or Down?",
            "label_up_down_description" to "Predict whether the price of Bitcoin will go Up or Down in the next hour",

            "label_unlock_instruments_title" to "Unlock New Instruments",
            "label_unlock_instruments_description" to "5 Popular Instruments will be unlocked at the closure of your first deal",
            "label_unlock_specific_instrument_description" to "Open more deals to unlock more instruments",

            "label_unlock_risk_title" to "Unlock Bigger Risk Amount",
            "label_unlock_risk_description" to "Unlock bigger risk amounts after one profitable deal",
            "label_unlock_specific_risk_description" to "Make more profitable deals to unlock bigger risk amounts",

            "label_deal_time_title" to "Deal Time",
            "label_deal_time_description" to "Each deal will be closed automatically after 60 minutes. You can close the deal any time before",

            "label_unlock_tabs_title" to "Unlock Multiple Deals",
            "label_unlock_tabs_description" to "Open deals with different instruments to unlock the feature to open multiple deals",

            "label_new_risks_title" to "\uD83E\uDD11New Risk Amount Unlocked\uD83E\uDD11",
            "label_new_instruments_title" to "\uD83D\uDCB1More Instruments Unlocked!\uD83D\uDCB1",

            "label_my_profile" to "My Profile",
            "label_open_new_deal" to "Open New Deal",
            "label_my_closed_deals" to "My Closed Deals",
            "label_my_achievements" to "My Achievements",
            "label_leaderboard" to "Leaderboard",
            "label_trusted_brokers" to "Trusted Brokers",
            "label_invite_and_earn" to "Invite & Earn",
            "label_settings" to "Settings",

            "label_welcome_title" to "Welcome",
            "label_welcome_description" to "Your account was successfully created!\n\nCollect your first amount to start the game",

            "label_low_balance_title" to "Your Balance is Low!",
            "label_need_more_money_title" to "Need more money?",

            "label_privacy_policy" to "Privacy Policy",
            "label_accept" to "Accept",

            "label_share" to "Share",
            "label_well_done_title" to "Well Done!",

            "label_what_r_u_doing_title" to "Hey!\nWhat are you doing?",
            "label_what_r_u_doing_description" to "Your deal still might recover, why not wait until it expires?\n\nThe goal is to cover at least the risk amount. If you close the deal now you won't get a payout",
            "label_lets_see" to "Keep it Open",
            "label_nope_close_it" to "Close it Now",
            "label_keep_my_deal" to "I'm feeling lucky",
            "label_close_my_deal" to "I wan't to open a new deal",

            "label_invite_text" to "Do you have what it takes to trade real market prices? Download Markets Game to find out!",

            "label_markets_game" to "Markets Game",
            "label_congratulations" to "Congratulations!",
            "label_share_via_facebook" to "Share via Facebook",
            "label_share_content_title" to "I Won a Deal!",

            "label_top_brokers" to "Top Brokers",
            "label_top_brokers_10_trades_title" to "You've Made 10 Trades!",
            "label_top_brokers_3_profitable_trades_title" to "Awesome! 3 Profitable Trades!",
            "label_top_brokers_5_profitable_trades_title" to "Wow! 5 Profitable Trades!",
            "label_top_brokers_leader_board_upgrade_title" to "Moving Up! New Leaderboard Position!",
            "label_top_brokers_10_achievements_unlocked_title" to "Wow! 10 Achievements Unlocked!",

            "label_install_google_games" to "This game requires Google Play Games app. Please install Google Play Games and come back.",
            "label_google_games" to "Install Google Play Games",

            "label_market_closed" to "This instrument is not available now. Please try a different instrument or check again later.",

            "pattern_balance_positive" to "Balance: <0>\${{value}}</0>",
            "pattern_balance_negative" to "Balance: <0>-\${{value}}</0>",

            "pattern_profit_loss_positive" to "Profit/Loss: <0>\${{value}}</0>",
            "pattern_profit_loss_negative" to "Profit/Loss: <0>-\${{value}}</0>",

            "pattern_risk" to "\${{value}}",
            "pattern_deal_size" to "Equivalent Deal Size: {{value}} {{currency}}",
            "pattern_payout" to "\${{value}}",
            "pattern_rate" to "Rate: {{value}}",

            "pattern_expiration_info" to "{{date}} | Expires in {{time}}",

            "pattern_popup_risk" to "Risk: \${{value}}",
            "pattern_popup_payout" to "Payout: \${{value}}",

            "pattern_new_risks_description" to "You can now select up to \${{value}} in the risk amount list",
            "pattern_new_instruments_description" to "You have unlocked new popular instruments: {{value}}",

            "pattern_collect_button" to "\${{value}}",

            "pattern_low_balance" to "You have one deal left.\nShare Markets Game to get \${{value}} and continue playing\n\nBalance: \${{balance}}",
            "pattern_need_more_money" to "You balance is getting low. Share Markets Game to get \${{value}}\n\nBalance: \${{balance}}",
            "pattern_low_balance_button" to "Share & Get \${{value}}",

            "pattern_well_done_description" to "You have opened your first deal. You will start making profit when the price of {{currency}} goes {{direction}}. The deal will close automatically after {{time}} minutes.\n\n<0>Hint!</0> Close the deal manually when you are making profit",

            "pattern_share_text_1" to "Wow! I got a \${{value}} payout on a Bitcoin deal. Do you think you can beat me?\nwww.shareapp-one.example",
            "pattern_share_text_2" to "Wow! I got a \${{value}} payout on a Bitcoin deal. How much will you earn?\nwww.shareapp-two.example",
            "pattern_share_and_get_button" to "Share & Get \${{value}}",

            "pattern_collect_for_sharing" to "Collect \${{value}} for sharing this wonderful game with your friends!",
            "pattern_collect_from_friend" to "Collect \${{value}} from your friend who invited you to this wonderful game!",

            "pattern_share_content_description" to "I Won \${{value}} on my\n{{name}} deal!",
            "pattern_share_content_can_u" to "Do you think you can win too?",

            "pattern_top_brokers_10_deals_description" to "Ready To Try The Real Thing?\nExplore Top Brokers.",
            "pattern_top_brokers_3_profitable_trades_description" to "Ready To Try the Real Thing?\nExplore Top Brokers.",
            "pattern_top_brokers_5_profitable_trades_description" to "Ready To Try the Real Thing?\nExplore Top Brokers.",
            "pattern_top_brokers_leader_board_position_description" to "Ready To Compete on the Real Markets?\nExplore Top Brokers.",
            "pattern_top_brokers_10_achievements_unlocked_description" to "Ready To Try the Real Thing?\nExplore Top Brokers.",

            "popular" to "Popular Markets",
            "cryptos" to "Cryptocurrencies",
            "forex" to "Currencies",
            "commodities" to "Commodities",
            "indices" to "Indices",
            "other" to "Other",
            "metals" to "Metals")

    /**
     * This is the shape of one persisted entry: each string in the preferences set is one of these
     * serialized by Gson, for example {"key":"label_ok","value":"OK"}.
     */
    data class LocalizationElement(val key: String, val value: String)

    /**
     * Decodes every JSON string back into an element, collects them into a map and merges that
     * map. If two strings carry the same key, the one visited last in the set's iteration order
     * wins. Parse errors are not caught here, unlike in getLocalizationSet, so they reach the
     * caller.
     */
    fun updateLocalization(newLocalizationSet: Set<String>) {
        val newLocalizationDictionary = mutableMapOf<String, String>()
        newLocalizationSet.forEach {
            // The anonymous TypeToken subclass gives Gson the target type to build.
            val localizationElement = gsonConverter.gson.fromJson<LocalizationElement>(it, object : TypeToken<LocalizationElement>() {}.type)
            newLocalizationDictionary[localizationElement.key] = localizationElement.value
        }

        updateLocalization(newLocalizationDictionary)
    }

    /**
     * Merges rather than replaces: keys present in the argument overwrite the current text, and
     * all other keys keep theirs. An empty map changes nothing.
     */
    fun updateLocalization(newLocalizationDictionary: Map<String, String>) {
        newLocalizationDictionary.forEach { localization[it.key] = it.value }
    }

    /**
     * Serializes the live dictionary, defaults included.
     */
    fun getLocalizationSet() = getLocalizationSet(localization)

    /**
     * Turns each pair into one JSON string. Because keys are unique, the strings differ, and the
     * set holds one element per pair that serialized. A pair that throws is logged and left out,
     * so the returned set can be smaller than the map.
     */
    fun getLocalizationSet(localizationDictionary: Map<String, String>): MutableSet<String> {
        val localizationSet = mutableSetOf<String>()

        localizationDictionary.forEach {
            try {
                localizationSet.add(gsonConverter.toJson(LocalizationElement(it.key, it.value)))
            } catch (e: Exception) {
                Log.e(LocalizationRepository@javaClass.simpleName, "Exception when serializing localizationDictionary element: $e")
            }
        }

        return localizationSet
    }

    /**
     * All the work happens inside the callback passed to getLocalizationItems. When the body is
     * null, nothing is stored, merged, saved or restarted, and the dictionary keeps its current
     * text.
     */
    fun setLocalizationFromApi(culture: String, restartApp: (() -> Unit)? = null) {
        restInterface.getLocalizationItems(culture) {
            val body = it.body
            if (body != null) {
                // Storing the culture here also persists the device-locale fallback, but only once
                // the API has answered for it when the request came from initLocalization.
                PreferenceManager.getDefaultSharedPreferences(appContext)
                        .edit()
                        .putString(KEY_LOCALIZATION_CULTURE, culture)
                        .apply()

                // The merge runs before saving, so the saved set holds the defaults plus the API
                // values.
                updateLocalization(body)

                Log.i(LocalizationRepository@javaClass.simpleName, "Applied localization from API to localization dictionary")

                // The full map is written, so the next initLocalization can apply it before the
                // API replies.
                PreferenceManager.getDefaultSharedPreferences(appContext)
                        .edit()
                        .putStringSet(KEY_LOCALIZATION, getLocalizationSet())
                        .apply()

                Log.i(LocalizationRepository@javaClass.simpleName, "Saved localization dictionary to app preferences")

                // Runs only after both preference edits are queued; SharedPreferences.apply
                // updates the in-memory preferences at once, so code reading them after the
                // callback sees the new values.
                restartApp?.invoke()
            }
        }
    }

    /**
     * Order matters here. Cached text is merged first so it can be used right away, and the API
     * refresh then merges over it. When nothing is saved, the built-in defaults stay in use until
     * the API answers with a body.
     */
    fun initLocalization() {
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .getStringSet(KEY_LOCALIZATION, null)?.run {
                    updateLocalization(this)
                    Log.i(LocalizationRepository@javaClass.simpleName, "Localization data from app preferences have been applied to localization dictionary")
                }

        setLocalizationFromApi(getLocalizationCulture(appContext))
    }

    /**
     * Compiles the entry anew on each call; nothing is cached. For example,
     * template("pattern_rate") executed with a context holding value 1.5 renders "Rate: 1.5".
     */
    fun template(key: String): Template {
        return mustacheCompiler.compile(localization[key])
    }

    /**
     * The culture is stored before the request, so getLocalizationCulture and the URL builders use
     * it at once, even if the reply has no body. setLocalizationFromApi writes it again when a
     * body arrives.
     */
    fun setLocalizationCulture(culture: String, restartApp: (() -> Unit)? = null) {
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit()
                .putString(KEY_LOCALIZATION_CULTURE, culture)
                .apply()

        setLocalizationFromApi(culture, restartApp)
    }

    companion object {
        /**
         * This preferences key holds the JSON string set produced by getLocalizationSet.
         */
        private const val KEY_LOCALIZATION = "localization"
        /**
         * This preferences key holds the chosen culture string.
         */
        private const val KEY_LOCALIZATION_CULTURE = "localization_culture"

        /**
         * A stored preference value wins. Otherwise the result is Locale.getDefault().toString(),
         * for example "en_US" for English in the United States. The fallback is not written back
         * here.
         */
        fun getLocalizationCulture(appContext: Application): String {
            var result: String? = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString(KEY_LOCALIZATION_CULTURE, null)

            if (result == null) {
                result = Locale.getDefault().toString()
                Log.i(javaClass.simpleName, "Obtained language from app locale")
            } else {
                Log.i(javaClass.simpleName, "Obtained language from app preferences")
            }

            return result
        }
    }

    /**
     * String.format fills the pattern's arguments in order, session id first and culture second.
     * sessionId must be set before this is called, because !! throws a NullPointerException when
     * it is null.
     */
    fun tradeHistoryUrl(): String {
        return String.format(
                configRepository.config.tradeHistoryUrlPattern,
                restInterface.sessionId!!,
                getLocalizationCulture(appContext))
    }

    /**
     * Uses the same argument order as tradeHistoryUrl, but sessionId is passed as it is; a null
     * value formats through %s as the text "null".
     */
    fun trustedBrokersUrl(): String {
        return String.format(
                configRepository.config.trustedBrokersUrlPattern,
                restInterface.sessionId,
                getLocalizationCulture(appContext))
    }

    /**
     * Only the culture is passed, so this pattern takes a single format argument.
     */
    fun privacyPolicyUrl(): String {
        return String.format(
                configRepository.config.policyUrlPattern,
                getLocalizationCulture(appContext))
    }
}
