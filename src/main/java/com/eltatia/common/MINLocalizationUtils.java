/*
 * Copies every key/value pair of a JSON object of names keyed by language code into the caller's
 * map. It then returns the name for the app's language code, falling back to "en" when that name
 * is missing or empty.
 */
package com.eltatia.common;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MINLocalizationUtils {
    public static String getTranslatedName(JSONObject jsonDictionary, Map<String, String> translationDictionary) {
        String translatedName = "";

        try {
            MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
            Iterator<String> namesKeys = jsonDictionary.keys();
            while (namesKeys.hasNext()) {
                String key = namesKeys.next();
                // Non-string values make this cast throw ClassCastException, which the catch below
                // does not handle.
                String value = (String) jsonDictionary.get(key);
                // Existing map entries are kept and same-named keys are overwritten, so a reused
                // map can answer from earlier data.
                translationDictionary.put(key, value);
            }
            translatedName = translationDictionary.get(appConfig.languageCode);

            // If nothing for the user language code then fall back to English
            if (translatedName == null || translatedName.isEmpty()) {
                // Example: {"fr":"Chat","en":"Cat"} with language code "de" returns "Cat". With
                // neither code present the result is null; "" is returned only when a
                // JSONException occurs before the lookup.
                translatedName = translationDictionary.get("en");
            }

        } catch (JSONException e) {
            // Do nothing.
        }

        return translatedName;
    }
}
