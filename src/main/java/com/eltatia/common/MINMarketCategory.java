/*
 * Groups market definitions under one category that has an id, a display name and per-language
 * names, and converts the group to and from JSON. fromDictionary fills the id, picks the display
 * name through MINLocalizationUtils from the translations object, and builds a MINMarketDefinition
 * for each element of the definitions array. toDictionary writes the id, the translation map and
 * each definition's JSON back out.
 */
package com.eltatia.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINMarketCategory
{

    /**
     * Appended to and never cleared, so each fromDictionary call adds the parsed definitions after
     * any already present.
     */
    public ArrayList<MINMarketDefinition> marketDefinitionsArray = new ArrayList<MINMarketDefinition>();
    public String marketCategoryGUID = "";
    public String marketCategoryName = "";
    public String marketCategoryName_LocalizeKey = "";
    /**
     * Passed to MINLocalizationUtils.getTranslatedName while parsing, and written out by
     * toDictionary as the translations object.
     */
    public Map<String, String> marketCategoryTranslationDictionary = new HashMap<String, String>();

    public static final String kMarketCategoryGUID = "MarketCategoryGUID";
    public static final String kMarketCategoryTranslations = "MarketCategoryTranslations";
    public static final String kMarketDefinitions = "MarketDefinitions";
    public static final String kMarkets = "Markets";

    // -------------------------------------------------
    // -------------------------------------------------
    public MINMarketCategory()
    {
        super();
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public MINMarketCategory(JSONObject aDict)
    {
        super();

        // The boolean result is dropped, so a bad object yields a category holding whatever was
        // parsed before the failure.
        this.fromDictionary(aDict);
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public boolean fromDictionary(JSONObject aDict)
    {
        boolean result = false;

        try
        {
            this.marketCategoryGUID = aDict.optString(kMarketCategoryGUID);

            // Get the name of the category based on the default language
            try
            {
                MINAppConfiguration.getSharedInstance();
                // A missing or non-object translations entry is swallowed by the empty catch,
                // which leaves the name as an empty string while parsing continues.
                JSONObject jsonNamesDictionary = aDict.getJSONObject(kMarketCategoryTranslations);
                this.marketCategoryName = MINLocalizationUtils.getTranslatedName(jsonNamesDictionary, this.marketCategoryTranslationDictionary);
            }
            catch (JSONException e)
            {
            }

            // MARKET DEFINITIONS SECTION
            JSONArray jsonMarketDefArray = aDict.getJSONArray(MINMarketCategory.kMarketDefinitions);
            // Unlike the names, the definitions array is required: a missing key makes the method
            // return false with the id already set. Definitions keep their array order.
            for (int i=0; i<jsonMarketDefArray.length(); i++)
            {
                MINMarketDefinition currentMarketDef = new MINMarketDefinition(jsonMarketDefArray.getJSONObject(i));
                this.marketDefinitionsArray.add(currentMarketDef);
            }

            result = true;
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    // -------------------------------------------------
    // -------------------------------------------------
    public JSONObject toDictionary()
    {
        // Any JSONException throws away the partly built object and returns null.
        JSONObject result = new JSONObject();

        JSONObject json = null;
        try
        {
            result.put(kMarketCategoryGUID, this.marketCategoryGUID);

            // The dictionary containing the key/value pairs for the names of the market category
            json = new JSONObject();
            // Each translation entry becomes one key of a nested object; for example, the map
            // {en=Food} gives "MarketCategoryTranslations": {"en":"Food"}.
            for (Map.Entry<String, String> entry : this.marketCategoryTranslationDictionary.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                json.put(key, value);
            }
            result.put(kMarketCategoryTranslations, json);

            // MARKET DEFINITIONS SECTION
            {
                JSONArray jsonMarketDefArray = new JSONArray();
                // Each definition serialises itself, and the array keeps list order.
                for (MINMarketDefinition currentMarketDef: this.marketDefinitionsArray)
                    jsonMarketDefArray.put(currentMarketDef.toDictionary());

                result.put(kMarketDefinitions, jsonMarketDefArray);
            }
        }
        catch (JSONException ex)
        {
            result = null;
            ex.printStackTrace();
        }

        return result;
    }


}
