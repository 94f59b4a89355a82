/*
 * Holds the signed-in user's details and keeps them in a userInfo.json file inside a caller-given
 * directory. Each of the four date values is kept twice: as a string in the fixed pattern
 * yyyy-MM-dd'T'HH:mm:ss.SSS and as a parsed Date. The setters update both forms, fromDictionary
 * fills both from the strings, and toDictionary writes only the strings. writeToDevice serializes
 * through toDictionary, while loadFromDevice and the dictionary constructor read through
 * fromDictionary, which also copies the username into the shared global values under
 * SystemUsername.
 */
package com.eltatia.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MINUserInfo
{
    private final String TAG = this.getClass().getSimpleName();

    //==========================================================
    public String username = "";
    public String userEmail = "";
    public boolean userEnabled;
    public String userStatus = "";
    public String defaultMarketGUID = "";
    protected String lastLoginDateString = "";
    protected String nextRequiredLoginDateString = "";
    protected String lastStatusCheckDateString = "";
    protected String nextRequiredStatusCheckDateString = "";
    /**
     * Each Date mirrors its string field. It is null when the string is empty or does not match
     * the date pattern.
     */
    protected Date lastLoginDate, nextRequiredLoginDate, lastStatusCheckDate, nextRequiredStatusCheckDate;

    //==========================================================
    public static final String kUserInfo_JSON = "userInfo.json";

    /**
     * These JSON keys are shared by toDictionary and fromDictionary, so a file written here reads
     * back into the same fields. The file name above is joined to the caller's directory by
     * writeToDevice, loadFromDevice and fileOnDevice.
     */
    public static final String kUsername = "Username";
    public static final String kUserEmail = "UserEmail";
    public static final String kUserEnabled = "UserEnabled";
    public static final String kLastLoginDate = "LastLoginDate";
    public static final String kNextRequiredLoginDate = "NextRequiredLoginDate";
    public static final String kLastStatusCheckDate = "LastStatusCheckDate";
    public static final String kNextRequiredStatusCheckDate = "NextRequiredStatusCheckDate";
    public static final String kUserStatus = "UserStatus";
    public static final String kDefaultMarketGUID = "DefaultMarketGUID";
    public static final String kUserStatus_ChangePassword = "UserStatus_ChangePassword";

    //==========================================================

    public MINUserInfo()
    {
    }

    /**
     * If loading fails, the fields keep their defaults: empty strings, false and null dates.
     */
    public MINUserInfo(String rootDirectoryOnDevice)
    {
        loadFromDevice(rootDirectoryOnDevice);
    }

    public MINUserInfo(JSONObject dictionary)
    {
        fromDictionary(dictionary);
    }

    //==========================================================
    public boolean writeToDevice(String rootDirectoryOnDevice)
    {
        boolean bSuccessful = false;
        // An empty directory returns false without writing. A null one throws NullPointerException
        // at isEmpty.
        if (!rootDirectoryOnDevice.isEmpty())
        {
            JSONObject userInfoJSON = this.toDictionary();
            if (userInfoJSON != null)
            {
                try
                {
                    File userInfoFile = new File(rootDirectoryOnDevice, kUserInfo_JSON);

                    // FileWriter creates or overwrites the file. The finally block closes it even
                    // when write or flush throws; that IOException then reaches the catch below
                    // with the result left false.
                    FileWriter fileWriter = new FileWriter(userInfoFile);
                    try
                    {
                        fileWriter.write(userInfoJSON.toString());
                        fileWriter.flush();
                    } finally
                    {
                        fileWriter.close();
                    }

                    // Success is judged only by the file existing after the write.
                    bSuccessful = userInfoFile.exists();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return bSuccessful;
    }

    public boolean loadFromDevice(String rootDirectoryOnDevice)
    {
        boolean bLoadSuccessful = false;

        // Returns false when the directory is empty, the file is absent, or its text is not valid
        // JSON.
        if (!rootDirectoryOnDevice.isEmpty())
        {
            File userInfoFile = new File(rootDirectoryOnDevice, kUserInfo_JSON);
            if (userInfoFile.exists())
            {
                try
                {
                    JSONObject userInfoJSON = new JSONObject(LoadData.GetFileAsString(userInfoFile));
                    // fromDictionary always returns true, so once the JSON parses the load counts
                    // as successful even if keys are missing.
                    bLoadSuccessful = fromDictionary(userInfoJSON);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return bLoadSuccessful;
    }

    public static boolean fileOnDevice(String rootDirectoryOnDevice)
    {
        boolean bFileFound = false;
        if (!rootDirectoryOnDevice.isEmpty())
        {
            File userInfoFile = new File(rootDirectoryOnDevice, kUserInfo_JSON);
            // Only checks that the file exists; its content is not parsed.
            bFileFound = userInfoFile.exists();
        }
        return bFileFound;
    }

    //==========================================================
    public boolean fromDictionary(JSONObject dictionary)
    {
        boolean bSuccess = false;
        // Missing keys fall back to empty strings and false, and optString without a default also
        // yields an empty string. Every call also overwrites SystemUsername in
        // MINAppConfiguration's global values, so constructing from a dictionary or loading from
        // the device has that side effect.
        this.username = dictionary.optString(kUsername, "");

        //save the system username into the global values dictionary
        MINAppConfiguration.getSharedInstance().globalValuesDictionary.put("SystemUsername", this.username);

        this.userEmail = dictionary.optString(kUserEmail, "");
        this.userEnabled = dictionary.optBoolean(kUserEnabled);
        this.userStatus = dictionary.optString(kUserStatus);
        this.defaultMarketGUID = dictionary.optString(kDefaultMarketGUID, "");
        this.lastLoginDateString = dictionary.optString(kLastLoginDate, "");
        this.nextRequiredLoginDateString = dictionary.optString(kNextRequiredLoginDate, "");
        this.lastStatusCheckDateString = dictionary.optString(kLastStatusCheckDate, "");
        this.nextRequiredStatusCheckDateString = dictionary.optString(kNextRequiredStatusCheckDate, "");

        //parse the date strings into dates
        lastLoginDate = convertStringToDate(lastLoginDateString);
        // An empty or malformed string makes convertStringToDate catch the ParseException and
        // return null, so an absent key leaves that Date null.
        nextRequiredLoginDate = convertStringToDate(nextRequiredLoginDateString);
        lastStatusCheckDate = convertStringToDate(lastStatusCheckDateString);
        nextRequiredStatusCheckDate = convertStringToDate(nextRequiredStatusCheckDateString);
        bSuccess = true;
        return bSuccess;
    }

    public JSONObject toDictionary()
    {
        // Only the string forms of the dates are stored; the Date fields are rebuilt from them on
        // load.
        JSONObject dictionary = new JSONObject();
        try
        {
            dictionary.put(kUsername, username);
            dictionary.put(kUserEmail, userEmail);
            dictionary.put(kUserEnabled, userEnabled);
            dictionary.put(kUserStatus, userStatus);
            dictionary.put(kDefaultMarketGUID, defaultMarketGUID);
            dictionary.put(kLastLoginDate, lastLoginDateString);
            dictionary.put(kNextRequiredLoginDate, nextRequiredLoginDateString);
            dictionary.put(kLastStatusCheckDate, lastStatusCheckDateString);
            dictionary.put(kNextRequiredStatusCheckDate, nextRequiredStatusCheckDateString);
        } catch (JSONException e)
        {
            // On a JSONException the result is null, which writeToDevice treats as nothing to
            // write.
            dictionary = null;
            e.printStackTrace();
        }
        return dictionary;
    }

    //==========================================================
    public static String convertDateToString(Date formatDate)
    {
        String returnDate;

        // The pattern has no zone field. The string is written in the device's default time zone
        // and read back in whatever zone is default at parse time.
        Format formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // formatDate must be a Date. A null argument is neither a Date nor a Number, so DateFormat
        // throws IllegalArgumentException, and the setters below pass their argument straight
        // through.
        returnDate = formatter.format(formatDate);
        return returnDate;
    }

    //==========================================================
    public static Date convertStringToDate(String dateString)
    {
        Date returnDate = null;

        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            // parse reads from the start of the string and ignores trailing text. An empty string,
            // or one whose start does not match the pattern, throws ParseException, which is
            // logged and leaves the result null.
            returnDate = formatter.parse(dateString);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        return returnDate;
    }

    //==========================================================
    public Date getLastLoginDate()
    {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate)
    {
        this.lastLoginDate = lastLoginDate;
        // Keeps the string in step with the Date, so toDictionary and writeToDevice save the new
        // value.
        this.lastLoginDateString = MINUserInfo.convertDateToString(this.lastLoginDate);
    }

    public Date getNextRequiredLoginDate()
    {
        return nextRequiredLoginDate;
    }

    public void setNextRequiredLoginDate(Date nextRequiredLoginDate)
    {
        this.nextRequiredLoginDate = nextRequiredLoginDate;
        this.nextRequiredLoginDateString = MINUserInfo.convertDateToString(this.nextRequiredLoginDate);
    }

    public Date getLastStatusCheckDate()
    {
        return lastStatusCheckDate;
    }

    public void setLastStatusCheckDate(Date lastStatusCheckDate)
    {
        this.lastStatusCheckDate = lastStatusCheckDate;
        this.lastStatusCheckDateString = MINUserInfo.convertDateToString(this.lastStatusCheckDate);
    }

    public Date getNextRequiredStatusCheckDate()
    {
        return nextRequiredStatusCheckDate;
    }

    public void setNextRequiredStatusCheckDate(Date nextRequiredStatusCheckDate)
    {
        this.nextRequiredStatusCheckDate = nextRequiredStatusCheckDate;
        this.nextRequiredStatusCheckDateString = MINUserInfo.convertDateToString(this.nextRequiredStatusCheckDate);
    }

    public String getLastLoginDateString()
    {
        return lastLoginDateString;
    }

    public String getNextRequiredLoginDateString()
    {
        return nextRequiredLoginDateString;
    }

    public String getLastStatusCheckDateString()
    {
        return lastStatusCheckDateString;
    }

    public String getNextRequiredStatusCheckDateString()
    {
        return nextRequiredStatusCheckDateString;
    }
}
