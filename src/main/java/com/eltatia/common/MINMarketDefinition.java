/*
 * Describes one market that can be offered: version, id, image, directory name, zip and JSON file
 * names, and a localised name and description. It converts this data to and from JSON. The
 * constructor creates both translation maps and then calls fromDictionary, which reads the scalar
 * fields with opt getters and asks MINLocalizationUtils for the display name and description from
 * the two translation objects. toDictionary writes the scalar fields and the two maps back.
 * MINMarket uses the modifier, the zip name and the JSON file name to find the market's files on
 * the server and on the device.
 */
package com.eltatia.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MINMarketDefinition
{
    // MarketDefinitionVersion	(int)
    // MarketName (string)
    // MarketGUID (string)
    // MarketDescription (string)
    // MarketNameTranslations (Dictionary - iso639-2 key, value string)
    // MarketDescriptionTranslations (Dictionary - iso639-2 key, value string)
    // MarketImage (string)
    // MarketModifer (string)
    // MarketZipFileName (string)
    // MarketJSONFileName (string)

    public int marketDefinitionVersion;
    public String marketName;
    public String marketGUID;
    public Map<String, String> marketNameTranslationDictionary;
    public String marketDescription;
    public Map<String, String> marketDescriptionTranslationDictionary;
    public String marketImage;
    /**
     * MINMarket uses this as the market's directory name under the app directory; the selection
     * dialog matches it, ignoring case, to tick the selected row.
     */
    public String marketModifier;
    public String marketZipFileName;
    /**
     * Name of the market's JSON file in the app directory. Without its extension, it is also the
     * directory that uninstallMarket deletes.
     */
    public String marketJSONFileName;

    public static final String kMarketDefinitionVersion = "MarketDefinitionVersion";
    public static final String kMarketNameTranslations = "MarketNameTranslations";
    public static final String kMarketGUID = "MarketGUID";
    public static final String kMarketDescriptionTranslations = "MarketDescriptionTranslations";
    public static final String kMarketImage = "MarketImage";
    public static final String kMarketModifier = "MarketModifier";
    public static final String kMarketZipFileName = "MarketZipFileName";
    public static final String kMarketJSONFileName = "MarketJSONFileName";

    // -------------------------------------------------
    // -------------------------------------------------
    public MINMarketDefinition(JSONObject aDict)
    {
        super();

        // Initialize the translations dictionaries
        marketNameTranslationDictionary = new HashMap<String, String>();
        // Created before fromDictionary so the translation lookups and toDictionary always get a
        // non-null map.
        marketDescriptionTranslationDictionary = new HashMap<String, String>();

        this.fromDictionary(aDict);
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public boolean fromDictionary(JSONObject aDict)
    {
        // Whenever this method returns, the result is true. Every scalar uses an opt getter, so a
        // missing key gives 0 or an empty string, and a missing translation object is swallowed.
        boolean result = false;

        MINAppConfiguration.getSharedInstance();

        marketDefinitionVersion = aDict.optInt(kMarketDefinitionVersion);

        marketGUID = aDict.optString(kMarketGUID);

        marketImage = aDict.optString(kMarketImage);

        marketModifier = aDict.optString(kMarketModifier);

        marketZipFileName = aDict.optString(kMarketZipFileName);

        marketJSONFileName = aDict.optString(kMarketJSONFileName);

        // Get the name of the market based on the default language
        try
        {
            JSONObject jsonDictionary = aDict.getJSONObject(kMarketNameTranslations);
            // When the names object is absent, marketName stays null, because no default is
            // assigned.
            marketName = MINLocalizationUtils.getTranslatedName(jsonDictionary, marketNameTranslationDictionary);
        }
        catch (JSONException e)
        {
        }

        // Get the market description in the correct language
        try
        {
            JSONObject jsonDictionary = aDict.getJSONObject(kMarketDescriptionTranslations);
            // Same rule for the description: no translations object leaves marketDescription null.
            marketDescription = MINLocalizationUtils.getTranslatedName(jsonDictionary, marketDescriptionTranslationDictionary);
        }
        catch (JSONException e)
        {
        }

        result = true;
        return result;
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public JSONObject toDictionary()
    {
        // Returns null if any put throws. The display name and description are not written
        // themselves; only the two translation maps are.
        JSONObject result = new JSONObject();

        JSONObject json = null;
        try
        {
            // marketDefinitionVersion	(int)
            result.put(kMarketDefinitionVersion, marketDefinitionVersion);

            // marketGUID (string)
            result.put(kMarketGUID, marketGUID);

            // marketImage (string)
            result.put(kMarketImage, marketImage);

            // marketModifer (string)
            result.put(kMarketModifier, marketModifier);

            // marketZipFileName (string)
            result.put(kMarketZipFileName, marketZipFileName);

            // marketJSONFileName (string)
            result.put(kMarketJSONFileName, marketJSONFileName);


            // The dictionary containing the key/value pairs for the names of the market
            json = new JSONObject();
            // Each map entry becomes one key of the nested object; for example, {fr=Marché} gives
            // {"fr":"Marché"}, and an empty map gives {}.
            for (Map.Entry<String, String> entry : this.marketNameTranslationDictionary.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                json.put(key, value);
            }
            result.put(kMarketNameTranslations, json);


            // The dictionary containing the key/value pairs for the descirption of the market
            json = new JSONObject();
            for (Map.Entry<String, String> entry : this.marketDescriptionTranslationDictionary.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                json.put(key, value);
            }
            result.put(kMarketDescriptionTranslations, json);
        }
        catch (JSONException ex)
        {
            result = null;
            ex.printStackTrace();
        }

        return result;
    }

}
