/*
 * Loads a JSON file from the device into a list of app groups. The constructor passes the path to
 * loadFromDevice, which parses the whole file text and hands the object to fromDictionary. That
 * method builds one MINAppGroup per entry of the "AppGroups" array.
 */
package com.eltatia.common;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINAppList {

    public static final String kAppList_JSON = "appList.json";
    public static final String kAppGroups = "AppGroups";
	public ArrayList<MINAppGroup> appGroupsArray;

	public void fromDictionary(JSONObject json)
	{
		try
		{
			// The list is replaced before parsing, so a missing "AppGroups" key leaves it empty,
			// and an error partway keeps the groups built so far.
			appGroupsArray = new ArrayList<MINAppGroup>();
			JSONArray jsonAppGroups = json.getJSONArray(kAppGroups);
		
			for (int groupCounter = 0; groupCounter < jsonAppGroups.length(); groupCounter++)
			{
				JSONObject jsonAppGroup = jsonAppGroups.getJSONObject(groupCounter);

				MINAppGroup appGroup = new MINAppGroup(jsonAppGroup);
				if (appGroup != null) appGroupsArray.add(appGroup);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public MINAppList(String appListFile)
	{
		loadFromDevice(appListFile);
	}
	
	public void loadFromDevice(String appInfoDirectoryOnDevice)
	{
		File file = new File(appInfoDirectoryOnDevice);
		// When the file does not exist, nothing is parsed and appGroupsArray stays null.
		if (file.exists())
		{
			try {
				JSONObject json = new JSONObject(LoadData.GetFileAsString(file));
				fromDictionary(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}

}
