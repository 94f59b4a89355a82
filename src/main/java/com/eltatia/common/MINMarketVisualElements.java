/*
 * Holds one market's visual theme, first as raw strings and then as typed Android values.
 * fromDictionary copies every key of a JSON object into a string map, and toDictionary rebuilds a
 * JSON object from that map. One of two loaders then parses the map into the public fields.
 * loadMarketVisualElements reads graphics from files under the shared configuration's market
 * assets directory and scales them. loadMarketVisualElementsFromLocalAssets parses the same text
 * values but takes graphics from bundled drawables. Both loaders call setCellDimensions first, and
 * the static helpers style views from the shared configuration's current elements rather than from
 * a given instance.
 */
package com.eltatia.common;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltatia.mi_master.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is public and written directly by the loaders, so each parsed field keeps its Java
 * default (0, 0f, false or null) until one of them has run on a filled map.
 */
public class MINMarketVisualElements {
    /**
     * Tablet fallback cell size in dp, used when the configured value is an empty string;
     * setCellDimensions multiplies it by screen density, so 200 at density 2.0 becomes 400 pixels.
     */
    public static final int DEFAULT_CELL_WIDTH_TABLET = 200;
    public static final int DEFAULT_CELL_HEIGHT_TABLET = 150;

    /**
     * Phone fallback cell size in dp; at density 1.5 the width becomes 198 pixels and the height
     * 148, since 99 * 1.5 = 148.5 is truncated by the int cast.
     */
    public static final int DEFAULT_CELL_WIDTH_PHONE = 132;
    public static final int DEFAULT_CELL_HEIGHT_PHONE = 99;

    /**
     * Used as both width and height when the file loader scales the cell options button graphic,
     * giving a 30 by 30 request.
     */
    public static final int BUTTON_IMAGE_SIZE = 30;
    public static final int MARKER_IMAGE_SIZE = 40;


    public static final String kMarketVisualElements = "MarketVisualElements";
    /**
     * Read with optInt by fromDictionary, so a missing or non-numeric value leaves the version at
     * 0.
     */
    public static final String kMarketVisualElementsVersion = "MarketVisualElementsVersion";
    // Visual elements keys
    public static final String kCVE_AppNameFontTypeface           = "CVE_AppNameFontTypeface";                // list
    /**
     * Each value under these keys is kept as a string, and the trailing tag says how the loaders
     * read it: "list" is a family name for Typeface.create, "decimal" goes through
     * Float.parseFloat, "hexadecimal" through Color.parseColor, and "graphic filename" is resolved
     * against the market assets directory.
     */
    public static final String kCVE_AppNameFontSize               = "CVE_AppNameFontSize";                    // decimal
    public static final String kCVE_AppNameTextColor              = "CVE_AppNameTextColor";                   // hexadecimal
    /**
     * The five top-bar graphics below are scaled by the file loader to buttonGraphicSize in both
     * dimensions.
     */
    public static final String kCVE_AccountInfoGraphic            = "CVE_AccountInfoGraphic";                 // graphic filename
    public static final String kCVE_InfoButtonGraphic             = "CVE_InfoButtonGraphic";                  // graphic filename
    public static final String kCVE_GlobalsButtonGraphic          = "CVE_GlobalsButtonGraphic";               // graphic filename
    public static final String kCVE_MarketButtonGraphic           = "CVE_MarketButtonGraphic";                // graphic filename
    public static final String kCVE_NotificationInboxButtonGraphic = "CVE_NotificationInboxButtonGraphic";    // graphic filename

    /**
     * Page text styles plus three page-level colors; pageBackgroundColor is also what
     * customizeDialogBackgroundColor paints.
     */
    public static final String kCVE_PageTitleFontTypeface       = "CVE_PageTitleFontTypeface";        // list
    public static final String kCVE_PageTitleFontSize           = "CVE_PageTitleFontSize";            // decimal
    public static final String kCVE_PageTitleTextColor          = "CVE_PageTitleTextColor";           // hexadecimal
    public static final String kCVE_PageDescriptionFontTypeface = "CVE_PageDescriptionFontTypeface";  // list
    public static final String kCVE_PageDescriptionFontSize     = "CVE_PageDescriptionFontSize";      // decimal
    public static final String kCVE_PageDescriptionTextColor    = "CVE_PageDescriptionTextColor";     // hexadecimal
    public static final String kCVE_PageBackgroundColor         = "CVE_PageBackgroundColor";          // hexadecimal
    public static final String kCVE_PageTableBackgroundColor    = "CVE_PageTableBackgroundColor";     // hexadecimal
    public static final String kCVE_PageHighlightItemColor      = "CVE_PageHighlightItemColor";       // hexadecimal

    /**
     * The four orientation and device background graphics are all scaled to the cell size by the
     * file loader, while the local loader gives all four the same bundled drawable.
     */
    public static final String kCVE_GVBackgroundColor              = "CVE_GVBackgroundColor";                // hexadecimal
    public static final String kCVE_GVBackgroundGraphicPortrait_iPad   = "CVE_GVBackgroundGraphicPortrait_iPad";       // graphic filename
    public static final String kCVE_GVBackgroundGraphicPortrait_iPhone = "CVE_GVBackgroundGraphicPortrait_iPhone";     // graphic filename
    public static final String kCVE_GVBackgroundGraphicLandscape_iPad   = "CVE_GVBackgroundGraphicLandscape_iPad";     // graphic filename
    public static final String kCVE_GVBackgroundGraphicLandscape_iPhone  = "CVE_GVBackgroundGraphicLandscape_iPhone";  // graphic filename

    /**
     * These four values are required to be present in the map, because setCellDimensions calls
     * isEmpty on each one; an empty string selects the dp default instead. Values must be whole
     * numbers, since they go through Integer.parseInt.
     */
    public static final String kCVE_GVCellWidth_AndroidTablet          = "CVE_GVCellWidth_AndroidTablet";          // decimal
    public static final String kCVE_GVCellHeight_AndroidTablet         = "CVE_GVCellHeight_AndroidTablet";         // decimal
    public static final String kCVE_GVCellWidth_AndroidPhone           = "CVE_GVCellWidth_AndroidPhone";           // decimal
    public static final String kCVE_GVCellHeight_AndroidPhone          = "CVE_GVCellHeight_AndroidPhone";          // decimal
    /**
     * Header button graphics, scaled by the file loader to albumTitleBarGraphicSize in both
     * dimensions.
     */
    public static final String kCVE_GVSHButton_AddItem                 = "CVE_GVSHButton_AddItem";                 // graphic filename
    public static final String kCVE_GVSHButton_Import                  = "CVE_GVSHButton_Import";                  // graphic filename
    public static final String kCVE_GVSHButton_Camera                  = "CVE_GVSHButton_Camera";                  // graphic filename
    public static final String kCVE_GVSHButton_Whiteboard              = "CVE_GVSHButton_Whiteboard";              // graphic filename
    public static final String kCVE_GVSHButton_Trash                   = "CVE_GVSHButton_Trash";                   // graphic filename
    public static final String kCVE_GVSHLabelFontTypeface              = "CVE_GVSHLabelFontTypeface";              // list
    public static final String kCVE_GVSHLabelFontSize                  = "CVE_GVSHLabelFontSize";                  // decimal
    public static final String kCVE_GVSHLabelTextColor                 = "CVE_GVSHLabelTextColor";                 // hexadecimal
    public static final String kCVE_GVSHButtonBackgroundColor          = "CVE_GVSHButtonBackgroundColor";          // hexadecimal
    /**
     * Unlike the header buttons, the file loader reads this graphic with Drawable.createFromPath
     * and does not scale it.
     */
    public static final String kCVE_GVSHBackgroundGraphic              = "CVE_GVSHBackgroundGraphic";              // graphic filename

    public static final String kCVE_GVCellLabelFontTypeface            = "CVE_GVCellLabelFontTypeface";            // list
    public static final String kCVE_GVCellLabelFontSize                = "CVE_GVCellLabelFontSize";                // decimal
    public static final String kCVE_GVCellLabelTextColor               = "CVE_GVCellLabelTextColor";               // hexadecimal
    public static final String kCVE_GVCellLabelBackgroundColor         = "CVE_GVCellLabelBackgroundColor";         // hexadecimal

    /**
     * Watermark graphics, each scaled by the file loader to the selected cellWidth by cellHeight.
     */
    public static final String kCVE_GVCellWatermarkDownloadImage       = "CVE_GVCellWatermarkDownloadImage";       // graphic filename
    public static final String kCVE_GVCellWatermarkPhotoImage          = "CVE_GVCellWatermarkPhotoImage";          // graphic filename
    public static final String kCVE_GVCellWatermarkVideoImage          = "CVE_GVCellWatermarkVideoImage";          // graphic filename
    public static final String kCVE_GVCellWatermarkPDFImage            = "CVE_GVCellWatermarkPDFImage";            // graphic filename
    public static final String kCVE_GVCellWatermarkAudioImage          = "CVE_GVCellWatermarkAudioImage";          // graphic filename
    public static final String kCVE_GVCellWatermarkWordImage           = "CVE_GVCellWatermarkWordImage";           // graphic filename
    public static final String kCVE_GVCellWatermarkExcelImage          = "CVE_GVCellWatermarkExcelImage";          // graphic filename
    public static final String kCVE_GVCellWatermarkWhiteboardImage     = "CVE_GVCellWatermarkWhiteboardImage";     // graphic filename
    public static final String kCVE_GVCellWatermarkHTMLImage           = "CVE_GVCellWatermarkHTMLImage";           // graphic filename
    public static final String kCVE_GVCellWatermarkNavigateToPageImage = "CVE_GVCellWatermarkNavigateToPageImage"; // graphic filename
    public static final String kCVE_GVCellWatermarkShortcutImage       = "CVE_GVCellWatermarkShortcutImage";       // graphic filename
    public static final String kCVE_GVCellWatermarkSelectedImage       = "CVE_GVCellWatermarkSelectedImage";       // graphic filename
    /**
     * Parsed as a float with Float.parseFloat; no range check is made here.
     */
    public static final String kCVE_GVCellWatermarkAlphaValue          = "CVE_GVCellWatermarkAlphaValue";          // decimal
    public static final String kCVE_GVCellWatermarkMapImage            = "CVE_GVCellWatermarkMapImage";            // graphic filename

    public static final String kCVE_GVCellButton_Options               = "CVE_GVCellButton_Options";               // graphic filename

    /**
     * Title-bar and top and bottom button styles; the title font, size, text color and top
     * background color are what customizeTitleView applies.
     */
    public static final String kCVE_TBTitleFontTypeface        = "CVE_TBTitleFontTypeface";        // list
    public static final String kCVE_TBTitleFontSize            = "CVE_TBTitleFontSize";            // decimal
    public static final String kCVE_TBTitleTextColor           = "CVE_TBTitleTextColor";           // hexadecimal
    public static final String kCVE_TBTopBackgroundColor       = "CVE_TBTopBackgroundColor";       // hexadecimal
    public static final String kCVE_TBBottomBackgroundColor    = "CVE_TBBottomBackgroundColor";    // hexadecimal
    public static final String kCVE_TBTopButtonFontTypeface    = "CVE_TBTopButtonFontTypeface";        // list
    public static final String kCVE_TBTopButtonFontSize        = "CVE_TBTopButtonFontSize";            // decimal
    public static final String kCVE_TBTopButtonTextColor       = "CVE_TBTopButtonTextColor";           // hexadecimal
    public static final String kCVE_TBTopButtonBackgroundColor = "CVE_TBTopButtonBackgroundColor";     // hexadecimal
    public static final String kCVE_TBBottomButtonFontTypeface = "CVE_TBBottomButtonFontTypeface";     // list
    public static final String kCVE_TBBottomButtonFontSize     = "CVE_TBBottomButtonFontSize";         // decimal
    public static final String kCVE_TBBottomButtonTextColor    = "CVE_TBBottomButtonTextColor";        // hexadecimal
    public static final String kCVE_TBBottomButtonBackgroundColor = "CVE_TBBottomButtonBackgroundColor";   // hexadecimal
    public static final String kCVE_TBBackButtonGraphic           = "CVE_TBBackButtonGraphic";             // graphic filename

    /**
     * Gradient type and corner radius go through Integer.parseInt, so "8" is accepted but "8.0"
     * throws NumberFormatException.
     */
    public static final String kCVE_ButtonGradientType = "CVE_ButtonGradientType";         // number
    public static final String kCVE_ButtonCornerRadius = "CVE_ButtonCornerRadius";         // number
    /**
     * Read with Boolean.parseBoolean, which yields true only for "true" in any letter case and
     * false for anything else.
     */
    public static final String kCVE_ButtonUpperCase    = "CVE_ButtonUpperCase";            // boolean
    public static final String kCVE_TBTitleUpperCase   = "CVE_TBTitleUpperCase";           // boolean
    /**
     * Read as a float; a value of 0 is replaced with 30 by both loaders.
     */
    public static final String kCVE_ButtonHeight       = "CVE_ButtonHeight";               // number

    /**
     * Default thumbnails, scaled by the file loader to the selected cell size.
     */
    public static final String kCVE_GVCellThumbDefaultPDFImage      = "CVE_GVCellThumbDefaultPDFImage";  // graphic filename
    public static final String kCVE_GVCellThumbDefaultAudioImage    = "CVE_GVCellThumbDefaultAudioImage";// graphic filename
    public static final String kCVE_GVCellThumbDefaultVideoImage    = "CVE_GVCellThumbDefaultVideoImage";// graphic filename
    public static final String kCVE_GVCellThumbDefaultPhotoImage    = "CVE_GVCellThumbDefaultPhotoImage";// graphic filename
    public static final String kCVE_GVCellThumbDefaultShortcutImage = "CVE_GVCellThumbDefaultShortcutImage"; // graphic filename

    /**
     * The marker image is never decoded here; only its absolute path is kept, in
     * mapCustomMarkerImagePath.
     */
    public static final String kCVE_MapCustomMarkerImage= "CVE_MapCustomMarkerImage";           // graphic filename
    public static final String kCVE_MapTypeButtonImage  = "CVE_MapTypeButtonImage";             // graphic filename
    public static final String kCVE_MapPlacesButtonImage= "CVE_MapPlacesButtonImage";           // graphic filename
    public static final String kCVE_MapReloadButtonImage= "CVE_MapReloadButtonImage";           // graphic filename

    /**
     * Raw key-to-string map that both loaders parse; fromDictionary replaces it with a new map on
     * each call, and toDictionary writes it back out.
     */
    public Map<String, String> marketVisualElementsDictionary = new HashMap<>();

    // Visual elements fields
    public Typeface appNameFontTypeface;
    /**
     * Font sizes are plain floats copied from the map; customizeTitleView passes its size to
     * TextView.setTextSize, which treats the number as sp.
     */
    public float appNameFontSize;
    /**
     * Colors are packed ARGB ints from Color.parseColor; an unloaded color stays 0, which is fully
     * transparent.
     */
    public int appNameTextColor;
    public Drawable accountInfoGraphic;
    public Drawable globalsButtonGraphic;
    public Drawable marketButtonGraphic;
    public Drawable notificationInboxButtonGraphic;
    public Drawable infoButtonGraphic;

    public Typeface pageTitleFontTypeface;
    public float pageTitleFontSize;
    public int pageTitleTextColor;
    public Typeface pageDescriptionFontTypeface;
    public float pageDescriptionFontSize;
    public int pageDescriptionTextColor;
    public int pageBackgroundColor;
    public int pageTableBackgroundColor;
    public int pageHighlightItemColor;

    public int gvBackgroundColor;
    public Drawable gvBackgroundGraphicPortrait_iPad;
    public Drawable gvBackgroundGraphicPortrait_iPhone;
    public Drawable gvBackgroundGraphicLandscape_iPad;
    public Drawable gvBackgroundGraphicLandscape_iPhone;

    // Android
    public int cellWidth_AndroidTablet;
    public int cellHeight_AndroidTablet;

    public int cellWidth_AndroidPhone;
    public int cellHeight_AndroidPhone;

    /**
     * Copied from the boolean resource R.bool.isTablet by setCellDimensions, and decides which
     * size pair becomes cellWidth and cellHeight.
     */
    public boolean isTablet;
    /**
     * Pixel size of a cell after density scaling, used as the target size for backgrounds,
     * watermarks, thumbnails and map buttons in the file loader.
     */
    public int cellWidth;
    public int cellHeight;

    public Drawable gvshButton_AddItem;
    public Drawable gvshButton_Import;
    public Drawable gvshButton_Camera;
    public Drawable gvshButton_Whiteboard;
    public Drawable gvshButton_Trash;
    public Drawable gvshBackgroundGraphic;
    public Typeface gvshLabelFontTypeface;
    public float gvshLabelFontSize;
    public int gvshLabelTextColor;
    public int gvshButtonBackgroundColor;

    public Drawable gvCellWatermarkDownloadImage;
    public Drawable gvCellWatermarkPhotoImage;
    public Drawable gvCellWatermarkVideoImage;
    public Drawable gvCellWatermarkPDFImage;
    public Drawable gvCellWatermarkAudioImage;
    public Drawable gvCellWatermarkWordImage;
    public Drawable gvCellWatermarkExcelImage;
    public Drawable gvCellWatermarkWhiteboardImage;
    public Drawable gvCellWatermarkHTMLImage;
    public Drawable gvCellWatermarkNavigateToPageImage;
    public Drawable gvCellWatermarkShortcutImage;
    public Drawable gvCellWatermarkSelectedImage;
    public Drawable gvCellWatermarkMapImage;
    public float gvCellWatermarkAlphaValue;

    public Drawable gvCellButton_Options;

    public Typeface gvCellLabelFontTypeface;
    public float gvCellLabelFontSize;
    public int gvCellLabelTextColor;
    public int gvCellLabelBackgroundColor;

    public Typeface tbTitleFontTypeface;
    public float tbTitleFontSize;
    public int tbTitleTextColor;
    public int tbTopBackgroundColor;
    public int tbBottomBackgroundColor;
    public Typeface tbTopButtonFontTypeface;
    public float tbTopButtonFontSize;
    public int tbTopButtonTextColor;
    public int tbTopButtonBackgroundColor;
    public Typeface tbBottomButtonFontTypeface;
    public float tbBottomButtonFontSize;
    public int tbBottomButtonTextColor;
    public int tbBottomButtonBackgroundColor;
    public Drawable tbBackButtonGraphic;

    public int buttonGradientType;
    public int buttonCornerRadius;
    public boolean buttonUpperCase;
    public boolean tbTitleUpperCase;
    public float buttonHeight;

    public Drawable defaultThumbPDFImage;
    public Drawable defaultThumbAudioImage;
    public Drawable defaultThumbVideoImage;
    public Drawable defaultThumbPhotoImage;
    public Drawable defaultThumbShortcutImage;

    public Drawable mapTypeButtonImage;
    public Drawable mapPlacesButtonImage;
    public Drawable mapReloadButtonImage;


    /**
     * Absolute path built from the assets directory and the configured filename; only the file
     * loader sets it, so after the local loader it keeps any earlier value.
     */
    public String mapCustomMarkerImagePath;

    /**
     * Copy of the version number taken from the incoming JSON; it is also present as a string in
     * the map because fromDictionary copies every key.
     */
    public int marketVisualElementsVersion;

    /**
     * Width and height passed to GetDrawable for the five header buttons in the file loader.
     */
    public int albumTitleBarGraphicSize = 150;
    /**
     * Width and height passed to GetDrawable for the top-bar graphics and the back button in the
     * file loader.
     */
    public int buttonGraphicSize = 150;

    // Methods
    public MINMarketVisualElements(JSONObject json) {
        // Only fills the string map and version; the typed fields stay at their defaults until a
        // loader is called.
        this.fromDictionary(json);
    }

    public void fromDictionary(JSONObject json) {
        // optInt returns 0 when the key is missing or its value cannot be read as a number; a
        // numeric string such as "3" is coerced to 3.
        this.marketVisualElementsVersion = json.optInt(kMarketVisualElementsVersion);
        // A fresh map is created so that keys from an earlier call do not survive into this one.
        this.marketVisualElementsDictionary = new HashMap<String, String>();
        // Every top-level key is copied, including the version key, so the map holds it as a
        // string too.
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // optString turns non-string values into text, so a JSON number 150 is stored as "150"
            // and true as "true"; a missing key would give an empty string, which
            // setCellDimensions treats as "use the default".
            String value = json.optString(key);

            this.marketVisualElementsDictionary.put(key, value);
        }
    }

    /**
     * Produces a JSON object whose values are all strings, so a version that came in as a number
     * goes back out as text, for example "2" rather than 2.
     */
    public JSONObject toDictionary() {
        JSONObject json = new JSONObject();
        try {
            // HashMap iteration order is unspecified, so the key order of the result may differ
            // from the JSON that was read.
            for(Map.Entry<String, String> entry: this.marketVisualElementsDictionary.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                json.put(key, value);
            }
        } catch(JSONException ex) {
            // On a JSONException the partly built object is dropped and null is returned, so
            // callers must handle a null result.
            json = null;
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Reads the shared configuration's current elements at call time, so a view styled before
     * those elements were loaded gets a transparent background, a transparent text color and a
     * size of 0.
     */
    public static void customizeTitleView(TextView textView){
        MINAppConfiguration configuration = MINAppConfiguration.getSharedInstance();

        textView.setBackgroundColor(configuration.currentMarketVisualElements.tbTopBackgroundColor);
        textView.setTypeface(configuration.currentMarketVisualElements.tbTitleFontTypeface);
        textView.setTextSize(configuration.currentMarketVisualElements.tbTitleFontSize);
        textView.setTextColor(configuration.currentMarketVisualElements.tbTitleTextColor);
    }

    public static void customizeBottomButtonBar(LinearLayout bar){
    }

    public static void customizeBottomButton(Button button){
    }

    /**
     * Paints the dialog window with the shared configuration's page background color through a
     * ColorDrawable; the same loading rule as customizeTitleView applies.
     */
    public static void customizeDialogBackgroundColor(Dialog dialog){
        MINAppConfiguration configuration = MINAppConfiguration.getSharedInstance();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(configuration.currentMarketVisualElements.pageBackgroundColor));
    }

    /**
     * Parses every visual element from the string map in a fixed order. Any missing or badly
     * formatted value throws from the parser or the File constructor and ends the method there,
     * leaving the fields after that point with their earlier values. Graphic files are resolved
     * against the shared configuration's currentMarketAssetsOnDevice.
     */
    public void loadMarketVisualElements(String assetsDirectory) {
        MINAppConfiguration configuration = MINAppConfiguration.getSharedInstance();

        // Must come first, because the cell-sized graphics further down are scaled to cellWidth
        // and cellHeight, which this call sets.
        this.setCellDimensions();

        // Typeface.create takes a family name; a name the system does not know yields a default
        // face in the normal style.
        this.appNameFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_AppNameFontTypeface), Typeface.NORMAL);
        // Float.parseFloat throws NumberFormatException on an empty or non-numeric string and
        // NullPointerException on a missing key, so each decimal key must hold text such as "18"
        // or "18.5".
        this.appNameFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_AppNameFontSize));
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; for example "#FF0000"
        // becomes opaque red, 0xFFFF0000, and an unrecognised string throws
        // IllegalArgumentException.
        this.appNameTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_AppNameTextColor));

        // new File(parent, child) throws NullPointerException when the child name is null, so each
        // graphic key must be present in the map.
        File accountInfoGraphicFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_AccountInfoGraphic));
        // Requests a square of buttonGraphicSize, 150 by 150, from GetDrawable.
        this.accountInfoGraphic =  Utils.getSharedInstance().GetDrawable(accountInfoGraphicFile, this.buttonGraphicSize, this.buttonGraphicSize);

        File globalsButtonGraphicFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GlobalsButtonGraphic));
        this.globalsButtonGraphic =  Utils.getSharedInstance().GetDrawable(globalsButtonGraphicFile, this.buttonGraphicSize, this.buttonGraphicSize);

        File marketButtonGraphicFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_MarketButtonGraphic));
        this.marketButtonGraphic =  Utils.getSharedInstance().GetDrawable(marketButtonGraphicFile, this.buttonGraphicSize, this.buttonGraphicSize);

        File notificationInboxButtonGraphicFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_NotificationInboxButtonGraphic));
        this.notificationInboxButtonGraphic =  Utils.getSharedInstance().GetDrawable(notificationInboxButtonGraphicFile, this.buttonGraphicSize, this.buttonGraphicSize);

        File infoGraphicFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_InfoButtonGraphic));
        this.infoButtonGraphic =  Utils.getSharedInstance().GetDrawable(infoGraphicFile, this.buttonGraphicSize, this.buttonGraphicSize);

        // Page title and description styles follow the same parse rules as the app name group
        // above.
        this.pageTitleFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_PageTitleFontTypeface), Typeface.NORMAL);
        this.pageTitleFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_PageTitleFontSize));
        this.pageTitleTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageTitleTextColor));
        this.pageDescriptionFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_PageDescriptionFontTypeface), Typeface.NORMAL);
        this.pageDescriptionFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_PageDescriptionFontSize));
        this.pageDescriptionTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageDescriptionTextColor));
        this.pageBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageBackgroundColor));
        this.pageTableBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageTableBackgroundColor));
        this.pageHighlightItemColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageHighlightItemColor));

        // Grid background color, parsed like the other hexadecimal values.
        this.gvBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVBackgroundColor));

        // All four background graphics are scaled to the same selected cell size, whatever device
        // or orientation their keys name.
        File gvBackgroundGraphicPortrait_iPadFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVBackgroundGraphicPortrait_iPad));
        this.gvBackgroundGraphicPortrait_iPad = Utils.getSharedInstance().GetDrawable(gvBackgroundGraphicPortrait_iPadFile, this.cellWidth, this.cellHeight);

        File gvBackgroundGraphicPortrait_iPhoneFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVBackgroundGraphicPortrait_iPhone));
        this.gvBackgroundGraphicPortrait_iPhone = Utils.getSharedInstance().GetDrawable(gvBackgroundGraphicPortrait_iPhoneFile, this.cellWidth, this.cellHeight);

        File gvBackgroundGraphicLandscape_iPadFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVBackgroundGraphicLandscape_iPad));
        this.gvBackgroundGraphicLandscape_iPad = Utils.getSharedInstance().GetDrawable(gvBackgroundGraphicLandscape_iPadFile, this.cellWidth, this.cellHeight);

        File gvBackgroundGraphicLandscape_iPhoneFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVBackgroundGraphicLandscape_iPhone));
        this.gvBackgroundGraphicLandscape_iPhone = Utils.getSharedInstance().GetDrawable(gvBackgroundGraphicLandscape_iPhoneFile, this.cellWidth, this.cellHeight);

        // This graphic is decoded at its own size through Drawable.createFromPath rather than
        // scaled through GetDrawable.
        File gvshBackgroundGraphicFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVSHBackgroundGraphic));
        this.gvshBackgroundGraphic = Drawable.createFromPath(gvshBackgroundGraphicFile.getAbsolutePath());

        // Header label font, size and colors, with the same parse rules as the other text groups.
        this.gvshLabelFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_GVSHLabelFontTypeface), Typeface.NORMAL);
        this.gvshLabelFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_GVSHLabelFontSize));
        this.gvshLabelTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVSHLabelTextColor));
        this.gvshButtonBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVSHButtonBackgroundColor));

        // Each header button is requested at albumTitleBarGraphicSize, 150 by 150.
        File gvshButton_AddItemFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVSHButton_AddItem));
        this.gvshButton_AddItem = Utils.getSharedInstance().GetDrawable(gvshButton_AddItemFile, this.albumTitleBarGraphicSize, this.albumTitleBarGraphicSize);

        File gvshButton_ImportFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVSHButton_Import));
        this.gvshButton_Import = Utils.getSharedInstance().GetDrawable(gvshButton_ImportFile, this.albumTitleBarGraphicSize, this.albumTitleBarGraphicSize);

        File gvshButton_CameraFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVSHButton_Camera));
        this.gvshButton_Camera = Utils.getSharedInstance().GetDrawable(gvshButton_CameraFile, this.albumTitleBarGraphicSize, this.albumTitleBarGraphicSize);

        File gvshButton_WhiteboardFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVSHButton_Whiteboard));
        this.gvshButton_Whiteboard = Utils.getSharedInstance().GetDrawable(gvshButton_WhiteboardFile, this.albumTitleBarGraphicSize, this.albumTitleBarGraphicSize);
        
        File gvshButton_TrashFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVSHButton_Trash));
        this.gvshButton_Trash = Utils.getSharedInstance().GetDrawable(gvshButton_TrashFile, this.albumTitleBarGraphicSize, this.albumTitleBarGraphicSize);

        // Cell label style; the background color is parsed like any other hexadecimal value, so an
        // alpha byte such as "#80000000" gives a half-transparent label.
        this.gvCellLabelFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_GVCellLabelFontTypeface), Typeface.NORMAL);
        this.gvCellLabelFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_GVCellLabelFontSize));
        this.gvCellLabelTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVCellLabelTextColor));
        this.gvCellLabelBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVCellLabelBackgroundColor));

        // Watermarks are scaled to the selected cell size, for example 400 by 300 pixels for the
        // tablet defaults at density 2.0.
        File gvCellWatermarkDownloadImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkDownloadImage));
        this.gvCellWatermarkDownloadImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkDownloadImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkPhotoImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkPhotoImage));
        this.gvCellWatermarkPhotoImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkPhotoImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkVideoImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkVideoImage));
        this.gvCellWatermarkVideoImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkVideoImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkPDFImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkPDFImage));
        this.gvCellWatermarkPDFImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkPDFImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkAudioImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkAudioImage));
        this.gvCellWatermarkAudioImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkAudioImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkWordImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkWordImage));
        this.gvCellWatermarkWordImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkWordImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkExcelImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkExcelImage));
        this.gvCellWatermarkExcelImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkExcelImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkWhiteboardImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkWhiteboardImage));
        this.gvCellWatermarkWhiteboardImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkWhiteboardImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkHTMLImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkHTMLImage));
        this.gvCellWatermarkHTMLImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkHTMLImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkNavigateToPageImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkNavigateToPageImage));
        this.gvCellWatermarkNavigateToPageImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkNavigateToPageImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkShortcutImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkShortcutImage));
        this.gvCellWatermarkShortcutImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkShortcutImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkSelectedImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkSelectedImage));
        this.gvCellWatermarkSelectedImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkSelectedImageFile, this.cellWidth, this.cellHeight);

        File gvCellWatermarkMapImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellWatermarkMapImage));
        this.gvCellWatermarkMapImage = Utils.getSharedInstance().GetDrawable(gvCellWatermarkMapImageFile, this.cellWidth, this.cellHeight);

        // The options button is requested at the fixed 30 by 30 size rather than at the cell size.
        File gvCellButtonOptionsFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellButton_Options));
        this.gvCellButton_Options = Utils.getSharedInstance().GetDrawable(gvCellButtonOptionsFile, MINMarketVisualElements.BUTTON_IMAGE_SIZE, MINMarketVisualElements.BUTTON_IMAGE_SIZE);


        // Read as a float without clamping, so the value is stored exactly as written in the map.
        this.gvCellWatermarkAlphaValue = Float.parseFloat(this.marketVisualElementsDictionary.get(this.kCVE_GVCellWatermarkAlphaValue));

        // Back button graphic at buttonGraphicSize, matching the other top-bar graphics.
        File tbBackButtonGraphicFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_TBBackButtonGraphic));
        this.tbBackButtonGraphic =  Utils.getSharedInstance().GetDrawable(tbBackButtonGraphicFile, this.buttonGraphicSize, this.buttonGraphicSize);

        // Title-bar text and background colors; customizeTitleView reads the title font, size,
        // text color and top background color set here.
        this.tbTitleFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_TBTitleFontTypeface), Typeface.NORMAL);
        this.tbTitleFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_TBTitleFontSize));
        this.tbTitleTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBTitleTextColor));
        this.tbTopBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBTopBackgroundColor));
        this.tbBottomBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBBottomBackgroundColor));

        // Top button style, parsed with the same rules as the title group.
        this.tbTopButtonFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_TBTopButtonFontTypeface), Typeface.NORMAL);
        this.tbTopButtonFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_TBTopButtonFontSize));
        this.tbTopButtonTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBTopButtonTextColor));
        this.tbTopButtonBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBTopButtonBackgroundColor));

        // Bottom button style, parsed with the same rules.
        this.tbBottomButtonFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_TBBottomButtonFontTypeface), Typeface.NORMAL);
        this.tbBottomButtonFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_TBBottomButtonFontSize));
        this.tbBottomButtonTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBBottomButtonTextColor));
        this.tbBottomButtonBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBBottomButtonBackgroundColor));

        // Whole-number strings are required here; a decimal point makes Integer.parseInt throw.
        this.buttonGradientType = Integer.parseInt(this.marketVisualElementsDictionary.get(kCVE_ButtonGradientType));
        this.buttonCornerRadius = Integer.parseInt(this.marketVisualElementsDictionary.get(kCVE_ButtonCornerRadius));
        // A missing key gives null, which Boolean.parseBoolean turns into false rather than
        // throwing.
        this.buttonUpperCase = Boolean.parseBoolean(this.marketVisualElementsDictionary.get(kCVE_ButtonUpperCase));
        this.tbTitleUpperCase = Boolean.parseBoolean(this.marketVisualElementsDictionary.get(kCVE_TBTitleUpperCase));

        // Only an exact zero is replaced, so "0" and "0.0" both become 30, while a negative value
        // is kept as it is.
        this.buttonHeight = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_ButtonHeight));
        if(this.buttonHeight == 0)
            this.buttonHeight = 30;

        // Default thumbnails share the cell size with the watermarks.
        File defaultThumbPDFImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellThumbDefaultPDFImage));
        this.defaultThumbPDFImage = Utils.getSharedInstance().GetDrawable(defaultThumbPDFImageFile, this.cellWidth, this.cellHeight);

        File defaultThumbAudioImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellThumbDefaultAudioImage));
        this.defaultThumbAudioImage = Utils.getSharedInstance().GetDrawable(defaultThumbAudioImageFile, this.cellWidth, this.cellHeight);

        File defaultThumbVideoImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellThumbDefaultVideoImage));
        this.defaultThumbVideoImage = Utils.getSharedInstance().GetDrawable(defaultThumbVideoImageFile, this.cellWidth, this.cellHeight);

        File defaultThumbPhotoImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellThumbDefaultPhotoImage));
        this.defaultThumbPhotoImage = Utils.getSharedInstance().GetDrawable(defaultThumbPhotoImageFile, this.cellWidth, this.cellHeight);

        File defaultThumbShortcutImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_GVCellThumbDefaultShortcutImage));
        this.defaultThumbShortcutImage = Utils.getSharedInstance().GetDrawable(defaultThumbShortcutImageFile, this.cellWidth, this.cellHeight);



        // Only the path string is stored; the marker file is neither checked nor decoded at this
        // point.
        File mapCustomMarkerImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_MapCustomMarkerImage));
        this.mapCustomMarkerImagePath = mapCustomMarkerImageFile.getAbsolutePath();

        // Map buttons are scaled to the cell size, not to the 30-pixel button size.
        File mapTypeButtonImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_MapTypeButtonImage));
        this.mapTypeButtonImage =  Utils.getSharedInstance().GetDrawable(mapTypeButtonImageFile, this.cellWidth, this.cellHeight);

        File mapPlacesButtonImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_MapPlacesButtonImage));
        this.mapPlacesButtonImage =  Utils.getSharedInstance().GetDrawable(mapPlacesButtonImageFile, this.cellWidth, this.cellHeight);

        File mapReloadButtonImageFile = new File(configuration.currentMarketAssetsOnDevice, this.marketVisualElementsDictionary.get(kCVE_MapReloadButtonImage));
        this.mapReloadButtonImage =  Utils.getSharedInstance().GetDrawable(mapReloadButtonImageFile, this.cellWidth, this.cellHeight);
    }

    /**
     * Parses the same text keys as the file loader, so the map must still hold every font, size,
     * color and number value, but every graphic comes from a bundled drawable resource instead of
     * the assets directory. A bad text value throws in the same way and stops the method partway.
     */
    public void loadMarketVisualElementsFromLocalAssets() {
    	Resources res = MINApplication.getAppContext().getResources();
    	MINAppConfiguration.getSharedInstance();

        // Still computes cell dimensions even though nothing below is scaled, so cellWidth and
        // cellHeight hold pixel sizes after either loader.
        this.setCellDimensions();

        // App name style, parsed exactly as in the file loader.
        this.appNameFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_AppNameFontTypeface), Typeface.NORMAL);
        this.appNameFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_AppNameFontSize));
        this.appNameTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_AppNameTextColor));

        // Bundled top-bar graphics are used at their resource sizes with no scaling.
        this.accountInfoGraphic = res.getDrawable(R.drawable.button_account);
        this.globalsButtonGraphic = res.getDrawable(R.drawable.button_globals);
        this.marketButtonGraphic = res.getDrawable(R.drawable.button_market);
        this.notificationInboxButtonGraphic = res.getDrawable(R.drawable.button_inbox);
        this.infoButtonGraphic = res.getDrawable(R.drawable.button_info);

        // Page text styles and colors, parsed exactly as in the file loader.
        this.pageTitleFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_PageTitleFontTypeface), Typeface.NORMAL);
        this.pageTitleFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_PageTitleFontSize));
        this.pageTitleTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageTitleTextColor));
        this.pageDescriptionFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_PageDescriptionFontTypeface), Typeface.NORMAL);
        this.pageDescriptionFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_PageDescriptionFontSize));
        this.pageDescriptionTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageDescriptionTextColor));
        this.pageBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageBackgroundColor));
        this.pageTableBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageTableBackgroundColor));
        this.pageHighlightItemColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_PageHighlightItemColor));

        // Grid background color still comes from the map, even though the grid background graphics
        // below are bundled.
        this.gvBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVBackgroundColor));

        // One bundled background drawable is used for all four device and orientation fields.
        this.gvBackgroundGraphicPortrait_iPad = res.getDrawable(R.drawable.init_background);
        this.gvBackgroundGraphicPortrait_iPhone = res.getDrawable(R.drawable.init_background);
        this.gvBackgroundGraphicLandscape_iPad = res.getDrawable(R.drawable.init_background);
        this.gvBackgroundGraphicLandscape_iPhone = res.getDrawable(R.drawable.init_background);
        // Bundled header background, the counterpart of the createFromPath read in the file
        // loader.
        this.gvshBackgroundGraphic = res.getDrawable(R.drawable.graphic_shbackground);

        // Header label style, parsed exactly as in the file loader.
        this.gvshLabelFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_GVSHLabelFontTypeface), Typeface.NORMAL);
        this.gvshLabelFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_GVSHLabelFontSize));
        this.gvshLabelTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVSHLabelTextColor));
        this.gvshButtonBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVSHButtonBackgroundColor));

        // Bundled header buttons used at their resource sizes.
        this.gvshButton_AddItem = res.getDrawable(R.drawable.button_additem);
        this.gvshButton_Import = res.getDrawable(R.drawable.button_import);
        this.gvshButton_Camera = res.getDrawable(R.drawable.button_camera);
        this.gvshButton_Whiteboard = res.getDrawable(R.drawable.button_whiteboard);
        this.gvshButton_Trash = res.getDrawable(R.drawable.button_trash);

        // Cell label style, parsed exactly as in the file loader.
        this.gvCellLabelFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_GVCellLabelFontTypeface), Typeface.NORMAL);
        this.gvCellLabelFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_GVCellLabelFontSize));
        this.gvCellLabelTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVCellLabelTextColor));
        this.gvCellLabelBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_GVCellLabelBackgroundColor));

        // Bundled watermark drawables, one per content kind, each in its own field.
        this.gvCellWatermarkDownloadImage = res.getDrawable(R.drawable.watermark_download);
        this.gvCellWatermarkPhotoImage = res.getDrawable(R.drawable.watermark_photo);
        this.gvCellWatermarkVideoImage = res.getDrawable(R.drawable.watermark_video);
        this.gvCellWatermarkPDFImage = res.getDrawable(R.drawable.watermark_pdf);
        this.gvCellWatermarkAudioImage = res.getDrawable(R.drawable.watermark_audio);
        this.gvCellWatermarkWordImage = res.getDrawable(R.drawable.watermark_word);
        this.gvCellWatermarkExcelImage = res.getDrawable(R.drawable.watermark_excel);
        this.gvCellWatermarkWhiteboardImage = res.getDrawable(R.drawable.watermark_whiteboard);
        this.gvCellWatermarkHTMLImage = res.getDrawable(R.drawable.watermark_html);
        this.gvCellWatermarkNavigateToPageImage = res.getDrawable(R.drawable.watermark_navigate);
        this.gvCellWatermarkShortcutImage = res.getDrawable(R.drawable.watermark_shortcut);
        this.gvCellWatermarkMapImage = res.getDrawable(R.drawable.watermark_map);

        // Bundled cell options button.
        this.gvCellButton_Options = res.getDrawable(R.drawable.cell_button_options);

        // Bundled selection watermark; its alpha value is still read from the map.
        this.gvCellWatermarkSelectedImage = res.getDrawable(R.drawable.watermark_selected);
        this.gvCellWatermarkAlphaValue = Float.parseFloat(this.marketVisualElementsDictionary.get(this.kCVE_GVCellWatermarkAlphaValue));

        // Bundled back button.
        this.tbBackButtonGraphic = res.getDrawable(R.drawable.button_back);

        // Title-bar, top and bottom button styles, parsed exactly as in the file loader.
        this.tbTitleFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_TBTitleFontTypeface), Typeface.NORMAL);
        this.tbTitleFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_TBTitleFontSize));
        this.tbTitleTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBTitleTextColor));
        this.tbTopBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBTopBackgroundColor));
        this.tbBottomBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBBottomBackgroundColor));

        this.tbTopButtonFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_TBTopButtonFontTypeface), Typeface.NORMAL);
        this.tbTopButtonFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_TBTopButtonFontSize));
        this.tbTopButtonTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBTopButtonTextColor));
        this.tbTopButtonBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBTopButtonBackgroundColor));

        this.tbBottomButtonFontTypeface = Typeface.create(this.marketVisualElementsDictionary.get(kCVE_TBBottomButtonFontTypeface), Typeface.NORMAL);
        this.tbBottomButtonFontSize = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_TBBottomButtonFontSize));
        this.tbBottomButtonTextColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBBottomButtonTextColor));
        this.tbBottomButtonBackgroundColor = Color.parseColor(this.marketVisualElementsDictionary.get(kCVE_TBBottomButtonBackgroundColor));

        // Same integer and boolean rules as the file loader.
        this.buttonGradientType = Integer.parseInt(this.marketVisualElementsDictionary.get(kCVE_ButtonGradientType));
        this.buttonCornerRadius = Integer.parseInt(this.marketVisualElementsDictionary.get(kCVE_ButtonCornerRadius));
        this.buttonUpperCase = Boolean.parseBoolean(this.marketVisualElementsDictionary.get(kCVE_ButtonUpperCase));
        this.tbTitleUpperCase = Boolean.parseBoolean(this.marketVisualElementsDictionary.get(kCVE_TBTitleUpperCase));

        // Same zero-to-30 fallback as the file loader.
        this.buttonHeight = Float.parseFloat(this.marketVisualElementsDictionary.get(kCVE_ButtonHeight));

        if(this.buttonHeight == 0)
        	this.buttonHeight = 30;

        // Bundled default thumbnails.
        this.defaultThumbPDFImage = res.getDrawable(R.drawable.thumb_pdf);
        this.defaultThumbAudioImage = res.getDrawable(R.drawable.thumb_audio);
        this.defaultThumbVideoImage = res.getDrawable(R.drawable.thumb_video);
        this.defaultThumbPhotoImage = res.getDrawable(R.drawable.thumb_photo);
        this.defaultThumbShortcutImage = res.getDrawable(R.drawable.thumb_shortcut);

        // Bundled map buttons; this loader never touches mapCustomMarkerImagePath.
        this.mapTypeButtonImage =  res.getDrawable(R.drawable.map_type_button);
        this.mapPlacesButtonImage =  res.getDrawable(R.drawable.map_places_button);
        this.mapReloadButtonImage =  res.getDrawable(R.drawable.map_reload_button);
    }

    /**
     * Drops references to the typeface and drawable fields so that the decoded graphics can be
     * released. Colors, sizes, numbers, cell dimensions and the string map are kept, so a loader
     * can be run again from the same map.
     */
    public void unloadMarketVisualElements() {
        appNameFontTypeface = null;
        pageTitleFontTypeface = null;
        pageDescriptionFontTypeface = null;
        this.gvshLabelFontTypeface = null;
        this.gvCellLabelFontTypeface = null;
        this.tbTitleFontTypeface = null;
        this.tbTopButtonFontTypeface = null;
        this.tbBottomButtonFontTypeface = null;

        this.accountInfoGraphic = null;
        this.globalsButtonGraphic = null;
        this.marketButtonGraphic = null;
        this.notificationInboxButtonGraphic = null;
        this.infoButtonGraphic = null;

        this.gvshBackgroundGraphic = null;
        this.gvshButton_Import = null;
        this.gvshButton_Camera = null;
        this.gvshButton_Whiteboard = null;
        this.gvshButton_Trash = null;

        this.gvCellWatermarkDownloadImage = null;
        this.gvCellWatermarkVideoImage = null;
        this.gvCellWatermarkPDFImage = null;
        this.gvCellWatermarkAudioImage = null;
        this.gvCellWatermarkWordImage = null;
        this.gvCellWatermarkExcelImage = null;
        this.gvCellWatermarkWhiteboardImage = null;
        this.gvCellWatermarkHTMLImage = null;
        this.gvCellWatermarkNavigateToPageImage = null;
        this.gvCellWatermarkShortcutImage = null;
        this.gvCellWatermarkSelectedImage = null;
        this.gvCellWatermarkMapImage = null;
        this.gvCellWatermarkPhotoImage = null;
        this.gvCellButton_Options = null;

        this.tbBackButtonGraphic = null;

        this.gvBackgroundGraphicPortrait_iPad = null;
        this.gvBackgroundGraphicPortrait_iPhone = null;
        this.gvBackgroundGraphicLandscape_iPad = null;
        this.gvBackgroundGraphicLandscape_iPhone = null;

        this.defaultThumbPDFImage = null;
        this.defaultThumbAudioImage = null;
        this.defaultThumbVideoImage = null;
        this.defaultThumbPhotoImage = null;
        this.defaultThumbShortcutImage = null;

        this.mapTypeButtonImage = null;
        this.mapPlacesButtonImage = null;
        this.mapReloadButtonImage = null;
    }

    /**
     * Converts the configured cell sizes from dp to pixels for both device classes, then copies
     * the pair that matches the device into cellWidth and cellHeight. With a tablet width of "180"
     * and density 2.0, cellWidth_AndroidTablet becomes 360; with an empty value it becomes 200 *
     * 2.0 = 400.
     */
    private void setCellDimensions(){
        // Taken from a boolean resource, so its value follows whatever resource set the app
        // selects for the current device.
        this.isTablet = MINApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
        // Each get returns null for a missing key, and the isEmpty checks below require all four
        // keys to be present.
        String cellHeightAndroidTablet = this.marketVisualElementsDictionary.get(this.kCVE_GVCellHeight_AndroidTablet);
        String cellWidthAndroidTablet = this.marketVisualElementsDictionary.get(this.kCVE_GVCellWidth_AndroidTablet);
        String cellHeightAndroidPhone = this.marketVisualElementsDictionary.get(this.kCVE_GVCellHeight_AndroidPhone);
        String cellWidthAndroidPhone = this.marketVisualElementsDictionary.get(this.kCVE_GVCellWidth_AndroidPhone);

        // Scale factor from dp to pixels; the (int) casts below truncate rather than round, so 99
        // * 1.5 gives 148.
        float density = MINApplication.getAppContext().getResources().getDisplayMetrics().density;

        // Configured sizes are in dp; fall back to the defaults when a value is empty
        if(!cellHeightAndroidTablet.isEmpty())
            this.cellHeight_AndroidTablet = (int) (Integer.parseInt(cellHeightAndroidTablet) * density);
        else
            this.cellHeight_AndroidTablet = (int) (MINMarketVisualElements.DEFAULT_CELL_HEIGHT_TABLET * density);

        // The width follows the same rule as the height: parse the dp value, or fall back to the
        // default, and multiply by density.
        if(!cellWidthAndroidTablet.isEmpty())
            this.cellWidth_AndroidTablet = (int) (Integer.parseInt(cellWidthAndroidTablet) * density);
        else
            this.cellWidth_AndroidTablet = (int) (MINMarketVisualElements.DEFAULT_CELL_WIDTH_TABLET * density);


        // Phone sizes are computed on every device, so both pairs stay available even though only
        // one is used.
        if(!cellHeightAndroidPhone.isEmpty())
            this.cellHeight_AndroidPhone = (int)(Integer.parseInt(cellHeightAndroidPhone) * density);
        else
            this.cellHeight_AndroidPhone = (int) (MINMarketVisualElements.DEFAULT_CELL_HEIGHT_PHONE * density);

        // Phone width, with the same parse, fallback and truncation rules.
        if(!cellWidthAndroidPhone.isEmpty())
            this.cellWidth_AndroidPhone = (int) (Integer.parseInt(cellWidthAndroidPhone) * density);
        else
            this.cellWidth_AndroidPhone = (int) (MINMarketVisualElements.DEFAULT_CELL_WIDTH_PHONE * density);

        // Only this choice decides which pair the loaders use for scaling; on a phone with default
        // settings at density 1.0 the cell is 132 by 99 pixels.
        if(isTablet) {
            this.cellWidth = this.cellWidth_AndroidTablet;
            this.cellHeight = this.cellHeight_AndroidTablet;
        }
        else {
            this.cellWidth = this.cellWidth_AndroidPhone;
            this.cellHeight = this.cellHeight_AndroidPhone;
        }
    }
}
