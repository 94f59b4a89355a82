/*
 * Backs a sticky-header grid page with one section per album of a volume, flattening all albums
 * into a single run of grid positions. refreshCache rebuilds three position-keyed maps from
 * mItems: the album index, the album item (null for an empty album's placeholder) and the index
 * inside the album. getCount, getHeaderId, getItem and getView all read those maps, so any change
 * to the albums must be followed by notifyDataSetChanged before positions are used again.
 * getHeaderView gives each album header buttons that add camera, video, whiteboard or shortcut
 * items, delete the album, or import media, mostly by handing intents to the grid fragment.
 * getView binds each cell and installs a drag listener that moves an item within an album or
 * copies it to another, then rewrites the volume JSON on the device.
 */
package com.tonicartos.widget.stickygridheaders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BrinoRa.BrinoRa;
import com.BrinoRa.BrinoRaBrowserActivity;
import com.flurry.android.FlurryAgent;
import com.eltatia.common.GridViewState;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINAlbum;
import com.eltatia.common.MINAlbumItem;
import com.eltatia.common.MINAppConfiguration;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPageDefinition;
import com.eltatia.common.MINPageTypeGridFragment;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.MINVolume;
import com.eltatia.common.MINWhiteboardActivity;
import com.eltatia.common.StringUtils;
import com.eltatia.mi_master.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

/**
 *
 *  This adapter will create the headers and grid items for the pageType == "gridView"
 *
 *
 * This adapter will determine the headers and the grid items for the sticky grid header.
 *
 * Each album of the volume is one section with its own header. An album with no
 * items gets a single invisible placeholder cell so its header is still shown.
 *
 */
public class StickyGridHeadersSimpleArrayAdapter<T> extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * Log tag used when an option tap on a not-downloaded item is logged.
     */
    protected static final String TAG = StickyGridHeadersSimpleArrayAdapter.class.getSimpleName();

    /**
     * Static, so it is shared by every adapter instance and every cell's drag listener. It holds
     * the in-album index of the previous drop target in the current drag, or -1 when no drop has
     * happened since the last drag start.
     */
    public static int previousFromPosition = -1;
    /**
     * Album index paired with previousFromPosition; both are reset to -1 together on each drag
     * start.
     */
    public static int previousFromAlbum    = -1;

    /**
     * The albums being shown. The constructor passes mVolume.albumsArray itself, so removing or
     * reordering here also changes mVolume.
     */
    public List<MINAlbum> mItems;
    /**
     * Maps a flat grid position to its album index. For example, albums with 2, 0 and 1 items give
     * {0:0, 1:0, 2:1, 3:2}, and the map's size is the grid count.
     */
    HashMap<Integer, Integer>     mHeaderCache   = new HashMap<Integer, Integer>();
    /**
     * Maps a flat grid position to its index inside its album. The same example gives {0:0, 1:1,
     * 2:0, 3:0}; the empty album's placeholder maps to 0, so a drop on it inserts at the front.
     */
    public HashMap<Integer, Integer>     mRealPositions = new HashMap<Integer, Integer>();
    /**
     * Maps a flat grid position to its album item, with null at an empty album's placeholder
     * position; getView uses the null to draw an invisible cell.
     */
    HashMap<Integer, MINAlbumItem> mItemCache    = new HashMap<Integer, MINAlbumItem>();

    /**
     * Flat grid positions drawn with the selected watermark. refreshCache does not adjust them, so
     * they follow positions, not items.
     */
    public HashSet<Integer>       mSelectedItems = new HashSet<Integer>();
    public MINVolume              mVolume;
    MINPageTypeGridFragment  mFragment;
    Activity                 mActivity;
    /**
     * Page definition whose pageConfigFileName, joined to the market directory, locates the volume
     * JSON that header actions and drops rewrite.
     */
    public MINPageDefinition mPageItem;

    private int mItemResId;
    private LayoutInflater mInflater;

    /**
     * Volume JSON path given by the caller. It is only passed into each cell's GridViewState,
     * while header and drop code build their own path from mPageItem.
     */
    public String volumeJSONPath;

    /**
     * Default constructor.
     *
     * @param context      The current context.
     * @param volume       The volume whose albumsArray objects are displayed.
     * @param fragment     The grid fragment that shows this adapter.
     * @param activity     The hosting activity.
     * @param pageItem     The page definition of the grid page.
     * @param vJSONPath    The path of the volume JSON.
     */
    public StickyGridHeadersSimpleArrayAdapter(Context context,
                                               MINVolume volume,
                                               MINPageTypeGridFragment fragment,
                                               Activity activity,
                                               MINPageDefinition pageItem,
                                               String vJSONPath) {

        // mVolume must be assigned before init, because init takes its albumsArray as the album
        // list and builds the caches from it before the activity and fragment fields are set.
        mVolume = volume;
        init(context, mVolume.albumsArray, 1, 1);
        mActivity = activity;
        mPageItem = pageItem;
        volumeJSONPath = vJSONPath;

        mFragment = fragment;

    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the grid that some positions may be disabled, while BaseAdapter's isEnabled still
        // reports every position as enabled.
        return false;
    }


    @Override
    public int getCount() {
      // One cell per album item plus one placeholder per empty album, as counted when the caches
      // were last rebuilt.
      return mHeaderCache.size();
    }


    @Override
    public long getHeaderId(int position) {

       // Using the album index as the header id makes every position of one album share a header.
       // For example, positions 0 and 1 of a two-item first album both return 0.
       return getHeaderItemId(position);

    }

    /**
     * Asks the system for an image to import into the album at currentAlbumIndex. The fragment
     * launches the intent, so the pick comes back under IMPORT_PHOTO_REQUEST_CODE.
     */
    private void importPhoto(int currentAlbumIndex, String volumePath) {

        // Before KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            // Below KitKat, GET_CONTENT is wrapped in a chooser so the user picks the source app.
            Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            imageIntent.setType("image/*");

            // Place any extras here to make it easier later when we get the response
            imageIntent.putExtra("AlbumIndex", currentAlbumIndex);
            imageIntent.putExtra("VolumeJSON", volumePath);

            // The request code lets the fragment's result handling tell this photo import apart
            // from the other launches made by this adapter.
            mFragment.LaunchIntent(Intent.createChooser(imageIntent, "Select Item"), MINPageTypeGridFragment.IMPORT_PHOTO_REQUEST_CODE);

        // KitKat and higher
        } else {

            // From KitKat on, OPEN_DOCUMENT opens the system document picker directly, with no
            // chooser.
            Intent imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            imageIntent.setType("image/*");

            // Place any extras here to make it easier later when we get the response
            imageIntent.putExtra("AlbumIndex", currentAlbumIndex);
            imageIntent.putExtra("VolumeJSON", volumePath);

            mFragment.LaunchIntent(imageIntent, MINPageTypeGridFragment.IMPORT_PHOTO_REQUEST_CODE);

        }
    }

    /**
     * Mirrors importPhoto for video files: same API-level split and same album index and volume
     * path extras, returned under IMPORT_VIDEO_REQUEST_CODE.
     */
    private void importVideo(int currentAlbumIndex, String volumePath) {

        // Before KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);
            videoIntent.setType("video/*");

            // Place any extras here to make it easier later when we get the response
            videoIntent.putExtra("AlbumIndex", currentAlbumIndex);
            videoIntent.putExtra("VolumeJSON", volumePath);

            mFragment.LaunchIntent(Intent.createChooser(videoIntent, "Select Item"), MINPageTypeGridFragment.IMPORT_VIDEO_REQUEST_CODE);

        // KitKat and higher
        } else {

            Intent videoIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            videoIntent.setType("video/*");

            // Place any extras here to make it easier later when we get the response
            videoIntent.putExtra("AlbumIndex", currentAlbumIndex);
            videoIntent.putExtra("VolumeJSON", volumePath);

            mFragment.LaunchIntent(videoIntent, MINPageTypeGridFragment.IMPORT_VIDEO_REQUEST_CODE);
        }
    }

    /**
     * When no Dropbox access token is stored yet, this only starts the notification and setup
     * flow. A first tap therefore links the account instead of browsing, and a later tap opens the
     * browser activity for the album.
     */
    private void importDropboxFiles(int currentAlbumIndex, String volumePath) {

        BrinoRa dropbox = BrinoRa.getSharedInstance();

        // Test to see if we already linked to Dropbox account
        if (StringUtils.isNullOrBlank(MINPreferences.getSharedInstance().getDropboxAccessToken())) {
            dropbox.notifyUserAndInitializeDropbox(mActivity);
        } else {
            // The browser is started from mActivity rather than through the fragment, so its
            // result returns to the activity under DROPBOX_BROWSE_CODE, carrying the page GUID and
            // album index.
            dropbox.initializeDropbox();
            // Now start activity
            Intent intent = new Intent(mFragment.getActivity(), BrinoRaBrowserActivity.class);
            intent.putExtra("PageGUID", mFragment.pageDefinition.pageGUID);
            intent.putExtra("AlbumIndex", currentAlbumIndex);
            mActivity.startActivityForResult(intent, MINPageTypeGridFragment.DROPBOX_BROWSE_CODE);
        }
    }

    /**
     * Binds one album header. It recycles or inflates album_header, styles it from the market
     * visual elements, and sets three button listeners that capture this header's album and album
     * index; each listener acts only while the fragment is in MODE_STANDARD.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        // Header views are recycled, so each bind resets every style and replaces every listener,
        // leaving nothing from a previously shown album attached.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.album_header, parent, false);
        }

        // Path of the volume JSON used by every header action, rebuilt on each bind from the
        // current market directory and the page's config file name.
        String volumePath = MINFileUtils.stringByAppendingPathComponent(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, mPageItem.pageConfigFileName);
        // New photos, videos, whiteboards and shortcut thumbnails are named and placed in this
        // directory.
        String customContentDirectory = MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice;

        // The album in the volume
        final MINAlbum album = getHeaderItem(position);

        // The album index
        final int currentAlbumIndex = getHeaderItemId(position);

        // =====================================================================================
        // Set the background
        // =====================================================================================
        // Get header
        LinearLayout sectionHeader = (LinearLayout) convertView.findViewById(R.id.sectionHeader);
        sectionHeader.setBackground(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshBackgroundGraphic);

        // Set the grid background color behind the header
        convertView.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvBackgroundColor);

        // =====================================================================================
        // Set the center part of the header (where the album label is)
        // =====================================================================================
        TextView textView = (TextView) convertView.findViewById(R.id.textViewAlbum);
        // The album title is upper-cased only when the market's tbTitleUpperCase flag is set.
        String albumName = album.getAlbumName();
        if (MINAppConfiguration.getSharedInstance().currentMarketVisualElements.tbTitleUpperCase) {
            albumName = albumName.toUpperCase();
        }
        textView.setText(albumName);
        textView.setTypeface(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshLabelFontTypeface);
        // The header label is drawn 5 scaled pixels smaller than the configured size; for example,
        // a configured 20 gives 15.
        textView.setTextSize(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshLabelFontSize - 5f);
        textView.setTextColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshLabelTextColor);

        // =====================================================================================
        // Set the Add Item button
        // =====================================================================================
        ImageButton addItemButton = (ImageButton) convertView.findViewById(R.id.buttonAddItem);
        addItemButton.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshButtonBackgroundColor);
        addItemButton.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshButton_AddItem);
        addItemButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Listener for add camera item to album
        addItemButton.setOnClickListener(new View.OnClickListener() {

            // Shows the add-item list. The option order in R.array.add_item_types must match the
            // switch cases below: 0 photo, 1 video, 2 whiteboard, 3 shortcut.
            public void onClick(View v) {

                // Only act in normal mode
                if (mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD) {
                    String[] addItems = mActivity.getResources().getStringArray(R.array.add_item_types);

                    final AlertDialog.Builder addItemsBuilder = new AlertDialog.Builder(mActivity);
                    addItemsBuilder.setItems(addItems, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // =====================================================
                                // Camera (Photo)
                                // =====================================================
                                case 0:

                                    // Find the first unused photo file name in the custom content directory
                                    String newPhotoPath = "";
                                    String newPhotoThumbPath = "";
                                    File photoFile = null;
                                    int i = 0;

                                    // Probes Photo_0, Photo_1 and so on until a photo name is
                                    // free. For example, with Photo_0 and Photo_1 present the loop
                                    // ends at i = 2, giving Photo_2.jpeg and Photo_2_thumb.jpeg;
                                    // only the photo name is checked, not the thumbnail name.
                                    while (newPhotoPath.equalsIgnoreCase("")) {
                                        newPhotoPath = customContentDirectory + "/Photo_" + i + ".jpeg";
                                        newPhotoThumbPath = customContentDirectory + "/Photo_" + i + "_thumb.jpeg";
                                        photoFile = new File(newPhotoPath);
                                        if (photoFile.exists()) {
                                            newPhotoPath = "";      // reset
                                            i++;
                                        }
                                    }

                                    // ACTION_IMAGE_CAPTURE asks a camera app for a still photo,
                                    // and the fragment receives the result under
                                    // PHOTO_REQUEST_CODE.
                                    Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Output file
                                    ContentValues values = new ContentValues();
                                    // A media store row titled with the chosen file name gives the
                                    // camera a content URI to write the picture into.
                                    values.put(MediaStore.Images.Media.TITLE, Uri.fromFile(photoFile).getLastPathSegment());
                                    Uri photoUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                    photoIntent.putExtra("CurrentPath", newPhotoPath);
                                    photoIntent.putExtra("CurrentThumbPath", newPhotoThumbPath);

                                    // Place any extras here to make it easier later when we get the response
                                    photoIntent.putExtra("AlbumIndex", currentAlbumIndex);
                                    photoIntent.putExtra("VolumeJSON", volumePath);

                                    // Pass the URI under both extras
                                    photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                    photoIntent.putExtra("PhotoUri", photoUri);

                                    mFragment.LaunchIntent(photoIntent, MINPageTypeGridFragment.PHOTO_REQUEST_CODE);

                                    break;
                                // =====================================================
                                // Camera (Video)
                                // =====================================================
                                case 1:

                                    // Find the first unused video file name in the custom content directory
                                    String newVideoPath = "";
                                    String newVideoThumbPath = "";
                                    File videoFile = null;
                                    i = 0;

                                    // Same first-free-name search as the photo case, over
                                    // Video_i.mp4 with a Video_i_thumb.jpeg companion name.
                                    while (newVideoPath.equalsIgnoreCase("")) {
                                        newVideoPath = customContentDirectory + "/Video_" + i + ".mp4";
                                        newVideoThumbPath = customContentDirectory + "/Video_" + i + "_thumb.jpeg";
                                        videoFile = new File(newVideoPath);
                                        if (videoFile.exists()) {
                                            newVideoPath = "";      // reset
                                            i++;
                                        }
                                    }

                                    // The camera is told to record to a file with the chosen name
                                    // in the external storage root, while CurrentPath still names
                                    // the location in the custom content directory.
                                    String fileName = videoFile.getName();
                                    File destination = new File(Environment.getExternalStorageDirectory(), fileName);
                                    Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                    videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(destination));

                                    videoIntent.putExtra("CurrentPath", newVideoPath);
                                    videoIntent.putExtra("CurrentThumbPath", newVideoThumbPath);

                                    // Place any extras here to make it easier later when we get the response
                                    videoIntent.putExtra("AlbumIndex", currentAlbumIndex);
                                    videoIntent.putExtra("VolumeJSON", volumePath);


                                    mFragment.LaunchIntent(videoIntent, MINPageTypeGridFragment.VIDEO_REQUEST_CODE);

                                    break;
                                case 2:
                                    // The whiteboard is launched only if the fragment is still in
                                    // MODE_STANDARD at the moment this option is picked.
                                    if (mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD) {
                                        String newWhiteboardPath;
                                        i = 0;
                                        newWhiteboardPath = "";
                                        String newWhiteboardThumbPath = "";

                                        // First free Whiteboard_i.png, for example
                                        // Whiteboard_0.png in an empty directory, with a matching
                                        // _thumb.png name.
                                        while (newWhiteboardPath.equalsIgnoreCase("")) {
                                            newWhiteboardPath = customContentDirectory + "/Whiteboard_" + i + ".png";
                                            newWhiteboardThumbPath = customContentDirectory + "/Whiteboard_" + i + "_thumb.png";
                                            File whiteboardFile = new File(newWhiteboardPath);
                                            if (whiteboardFile.exists()) {
                                                newWhiteboardPath = "";      // reset
                                                i++;
                                            }
                                        }


                                        // The whiteboard is an in-app activity started by the
                                        // fragment under WHITEBOARD_REQUEST_CODE.
                                        Intent whiteboardIntent = new Intent(mActivity, MINWhiteboardActivity.class);
                                        whiteboardIntent.putExtra("CurrentPath", newWhiteboardPath);
                                        whiteboardIntent.putExtra("CurrentThumbPath", newWhiteboardThumbPath);

                                        // Place any extras here to make it easier later when we get the response
                                        whiteboardIntent.putExtra("AlbumIndex", currentAlbumIndex);
                                        whiteboardIntent.putExtra("VolumeJSON", volumePath);

                                        mFragment.LaunchIntent(whiteboardIntent, MINPageTypeGridFragment.WHITEBOARD_REQUEST_CODE);
                                    }
                                    break;

                                case 3:
                                    // Shortcut items are created right here when OK is tapped,
                                    // with no result callback. The dialog only gathers a name and
                                    // a web address.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    // Get the layout inflater
                                    LayoutInflater inflater = mActivity.getLayoutInflater();

                                    // Inflate and set the layout for the dialog
                                    // Pass null as the parent view because its going in the dialog layout
                                    builder.setView(inflater.inflate(R.layout.dialog_new_shortcut_album_item, null))
                                            // Add action buttons
                                            .setTitle(R.string.new_shortcut_title)
                                            .setMessage(R.string.new_shortcut_description).setCancelable(false)

                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {

                                                    dialog.dismiss();

                                                    // The DialogInterface passed in is the AlertDialog
                                                    // built here, so the cast gives access to the
                                                    // inflated name and address fields.
                                                    Dialog shortcutDialog = (Dialog) dialog;

                                                    // Get shortcut name and website
                                                    EditText nameEditText = (EditText) shortcutDialog.findViewById(R.id.shortcutName);
                                                    EditText websiteAddressEditText = (EditText) shortcutDialog.findViewById(R.id.shortcutWebsiteAddress);

                                                    // Blank fields are not rejected; the name is used as
                                                    // typed, and the address after it goes through
                                                    // fixURL.
                                                    String name = nameEditText.getText().toString();
                                                    String websiteAddress = websiteAddressEditText.getText().toString();
                                                    // Fix the address if needed
                                                    websiteAddress = MINFileUtils.fixURL(websiteAddress);

                                                    // Find a name for the file that we can use
                                                    String shortcutName = "";
                                                    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                                                    String itemThumbnailURL = null;

                                                    // Find the first unused shortcut thumbnail name
                                                    for (int j = 1; j < 1000; j++) {
                                                        // Tries Shortcut_1.png up to Shortcut_999.png and
                                                        // stops at the first missing file. If all of them
                                                        // exist, the Shortcut_999.png path from the last
                                                        // pass is kept.
                                                        shortcutName = "Shortcut_" + j + ".png";
                                                        itemThumbnailURL = appConfig.currentMarketCustomContentOnDevice;
                                                        itemThumbnailURL = MINFileUtils.stringByAppendingPathComponent(itemThumbnailURL, shortcutName);
                                                        File shortcutFile = new File(itemThumbnailURL);
                                                        if (!shortcutFile.exists()) {
                                                            break;
                                                        }

                                                    }

                                                    // Lookup the thumbnail image name from the asset directory
                                                    String itemThumbFileName = appConfig.currentMarketVisualElements.marketVisualElementsDictionary.get("CVE_GVCellThumbDefaultShortcutImage");

                                                    String itemThumbInAssets;
                                                    // The shortcut is created only when the market names
                                                    // a default shortcut thumbnail; otherwise the OK tap
                                                    // just closes the dialog.
                                                    if (!StringUtils.isNullOrBlank(itemThumbFileName)) {
                                                        itemThumbInAssets = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketAssetsOnDevice, itemThumbFileName);
                                                        // An IOException from copying the default image
                                                        // stops creation before the item is added and shows
                                                        // the failure toast instead.
                                                        try {
                                                            // File name with extension of the new thumbnail
                                                            String itemThumbnailImageName = FilenameUtils.getBaseName(itemThumbnailURL) + "." + FilenameUtils.getExtension(itemThumbnailURL);

                                                            // Copy the default shortcut thumbnail to the new file
                                                            FileUtils.copyFile(new File(itemThumbInAssets), new File(itemThumbnailURL));

                                                            MINAlbumItem newItem = new MINAlbumItem();

                                                            newItem.setItemName(name);
                                                            // Only the file name is stored, for example
                                                            // Shortcut_3.png; itemThumbnailImageIsLocal marks it
                                                            // as a file on the device.
                                                            newItem.itemThumbnailImageName = itemThumbnailImageName;

                                                            // The shortcut's target is the fixed-up web address,
                                                            // stored as its HTML URL.
                                                            newItem.itemHTML_URL = websiteAddress;
                                                            newItem.itemThumbnailImageIsLocal = true;
                                                            // The shortcut has nothing to download
                                                            newItem.itemDownloadedFileSuccessfully = true;
                                                            newItem.itemDownloadedThumbnailSuccessfully = true;

                                                            // TYPE_SHORTCUT is the value getView matches to show
                                                            // the shortcut watermark.
                                                            newItem.itemType = "TYPE_SHORTCUT";
                                                            newItem.itemDownloadedFileSuccessfully = true;
                                                            newItem.itemDownloadedThumbnailSuccessfully = true;

                                                            newItem.itemCustomContent = true;
                                                            // Creation and modification times use month/day/year
                                                            // with 24-hour time, in the device's default time
                                                            // zone and locale.
                                                            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                                            Date today = Calendar.getInstance().getTime();
                                                            String todayString = df.format(today);
                                                            newItem.itemCreationDate = todayString;
                                                            // The item is added to the live album object taken
                                                            // from mItems, so once the volume is written, the
                                                            // caches rebuilt by notifyDataSetChanged include the
                                                            // new cell.
                                                            newItem.itemLastModificationDate = todayString;

                                                            // Add the new item to the album
                                                            album.addItemToAlbum(newItem, -1);
                                                            // Save volume to device
                                                            mVolume.writeToDevice();

                                                            // Refresh the View
                                                            notifyDataSetChanged();

                                                        } catch (IOException io) {
                                                            // Shown when the default thumbnail could not be
                                                            // copied; no item is added in that case.
                                                            Toast.makeText(mActivity, R.string.shortcut_creation_failed, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // do nothing
                                                }
                                            });

                                    // The shortcut dialog cannot be cancelled by the back key or
                                    // an outside touch, so only OK or Cancel closes it.
                                    builder.show();
                                    break;
                            }
                        }

                    });
                    // The add-item list is not cancelable and has no buttons, so the user must
                    // pick one of the options to close it.
                    addItemsBuilder.setCancelable(false);

                    AlertDialog addItemsDialog = addItemsBuilder.create();
                    addItemsDialog.show();

                }
            }
        });

        // =====================================================================================
        // Set the Delete album button
        // =====================================================================================
        ImageButton trashButton = (ImageButton) convertView.findViewById(R.id.buttonTrashAlbum);
        trashButton.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshButtonBackgroundColor);
        trashButton.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshButton_Trash);
        trashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // A pointer to the current object for use inside the listeners
        final StickyGridHeadersSimpleArrayAdapter<T> adapter = this;

        trashButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD) {

                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.verify_deletion)
                            .setMessage(R.string.confirm_album_delete)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The volume is re-read from its file, the album is removed by
                                    // index, and the JSON is written back; the adapter's own list
                                    // is changed separately below.
                                    File volumeFile = new File(volumePath);

                                    try {
                                        MINVolume savedVolume = new MINVolume(volumeFile);

                                        // remove(int) removes by index. currentAlbumIndex was
                                        // captured when this header was bound, so it relies on the
                                        // albums not having been reordered since then.
                                        savedVolume.albumsArray.remove(currentAlbumIndex);
                                        String jsonSave = savedVolume.toDictionary().toString();
                                        // The saved JSON comes from the freshly loaded volume, not
                                        // from mVolume.
                                        LoadData.SaveStringToFile(volumeFile, jsonSave);

                                        // Remove the album from the adapter and refresh the cache
                                        adapter.mItems.remove(currentAlbumIndex);
                                        // Rebuilding the caches shifts every later album's index
                                        // down by one, and the headers are rebound with freshly
                                        // captured indices.
                                        adapter.notifyDataSetChanged();

                                    } catch (JSONException e) {
                                        // When a JSONException is thrown, the adapter's list is
                                        // left unchanged and the error is only logged.
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, null)
                            .show();

                }
            }
        });


        // =====================================================================================
        // Set the import button
        // =====================================================================================
        ImageButton importButton = (ImageButton) convertView.findViewById(R.id.buttonImport);
        importButton.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshButtonBackgroundColor);
        importButton.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvshButton_Import);
        importButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        importButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Only act in normal mode
                if (mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD) {

                    // The order of R.array.import_type_items must match the cases below: 0 photo,
                    // 1 video, 2 Dropbox.
                    String[] importItems = mActivity.getResources().getStringArray(R.array.import_type_items);

                    final AlertDialog.Builder importBuilder = new AlertDialog.Builder(mActivity);
                    importBuilder.setTitle(R.string.import_title);

                    importBuilder.setItems(importItems, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // Event parameters for analytics, with the album name as the only
                            // entry.
                            WeakHashMap<String, String> importTypeAndAlbumName = new WeakHashMap<String, String>();
                            importTypeAndAlbumName.put("Album Name", album.getAlbumName());

                            switch (which) {

                                // ---------------------------------------------------------------------
                                // Camera Roll - Photo
                                // ---------------------------------------------------------------------
                                case 0:
                                    // The third argument true logs a timed event.
                                    FlurryAgent.logEvent("Page View - Camera Roll Import", importTypeAndAlbumName, true);

                                    importPhoto(currentAlbumIndex, volumePath);
                                    break;

                                // ---------------------------------------------------------------------
                                // Camera Roll - Movie
                                // ---------------------------------------------------------------------
                                case 1:
                                    // Video import is logged under the same event name as photo
                                    // import.
                                    FlurryAgent.logEvent("Page View - Camera Roll Import", importTypeAndAlbumName, true);

                                    importVideo(currentAlbumIndex, volumePath);
                                    break;

                                // ---------------------------------------------------------------------
                                // Dropbox
                                // ---------------------------------------------------------------------
                                case 2:
                                    FlurryAgent.logEvent("Page View - Dropbox Import", importTypeAndAlbumName, true);

                                    // On first use this may only start account setup; see
                                    // importDropboxFiles.
                                    importDropboxFiles(currentAlbumIndex, volumePath);
                                    break;
                            }

                        }
                    });
                    // Not cancelable and without buttons, so a choice must be made to close the
                    // list.
                    importBuilder.setCancelable(false);

                    AlertDialog importDialog = importBuilder.create();
                    importDialog.show();
                }
            }
        });

        // A recycled header is returned as the same view object that was passed in.
        return convertView;
    }

    @Override
    public MINAlbumItem getItem(int position) {
        // Returns null both for the placeholder of an empty album and for any position that is not
        // in the cache.
        return mItemCache.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // The caches are rebuilt before the base notification, so when the grid queries again,
        // counts and positions match mItems.
        refreshCache();
        super.notifyDataSetChanged();
    }

    /**
     * Walks the albums in order and assigns consecutive positions. An empty album takes exactly
     * one position, with a null item and in-album index 0; a non-empty album takes one position
     * per item and no extra cell. For example, albums of sizes 2, 0 and 1 fill positions 0 to 3.
     */
    public void refreshCache() {

        // Each map is created if it is null and otherwise cleared in place, so other holders of
        // the map keep seeing the live one.
        if (mHeaderCache == null) {
            mHeaderCache = new HashMap<Integer, Integer>();
        }
        mHeaderCache.clear();

        if (mItemCache == null) {
            mItemCache = new HashMap<Integer, MINAlbumItem>();
        }
        mItemCache.clear();

        if (mRealPositions == null) {
            mRealPositions = new HashMap<Integer, Integer>();
        }
        mRealPositions.clear();

        // albumIndex counts albums, while position counts grid cells across all albums.
        int albumIndex = 0;
        int position = 0;

        for (MINAlbum album : mItems) {
            // itemIndex restarts for each album, giving the index within that album.
            int itemIndex = 0;

            // Add albums with no items
            if (album.albumItemsArray.size() == 0) {
                mHeaderCache.put(position, albumIndex);
                mItemCache.put(position, null);
                mRealPositions.put(position, itemIndex);
                position++;
            }

            // Add albums with items
            for(MINAlbumItem albumItem : album.albumItemsArray) {
                mHeaderCache.put(position, albumIndex);
                mItemCache.put(position, albumItem);
                mRealPositions.put(position, itemIndex);
                itemIndex++;
                position++;
            }
            albumIndex++;
        }
    }

    public MINAlbum getHeaderItem(int position) {
        // The position must be in the cache: a missing key yields a null Integer, and unboxing it
        // for the list index throws.
        return mItems.get(mHeaderCache.get(position));
    }

    public int getHeaderItemId(int position) {
        // The same unboxing rule applies: a position outside the cache throws instead of returning
        // a value.
        return mHeaderCache.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is the flat position, so it changes whenever items before a cell are added or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View gridView;

        final GridItemViews views;
        if (convertView == null) {

            LayoutInflater inflater = mActivity.getLayoutInflater();
            // The cell is inflated without a parent, so both branches below set explicit
            // AbsListView layout params.
            gridView = inflater.inflate(R.layout.album_item, null);

            views = new GridItemViews();
            views.thumbnailImageView = (ImageView) gridView.findViewById(R.id.itemThumbnailImage);
            views.downloadWatermark = (ImageView) gridView.findViewById(R.id.itemDownloadWatermark);
            views.selectedWatermark = (ImageView) gridView.findViewById(R.id.itemSelectedWatermark);
            views.progressBar = (ProgressBar) gridView.findViewById(R.id.itemProgressBar);
            views.itemTypeWatermark = (ImageView) gridView.findViewById(R.id.itemTypeWatermark);
            views.captionTextView = (TextView) gridView.findViewById(R.id.itemCaption);
            views.optionButton = (ImageButton) gridView.findViewById(R.id.optionButton);

            // The holder is kept under the R.string.GridViews tag key, so later binds of this view
            // skip the findViewById lookups.
            gridView.setTag(R.string.GridViews, views);
        }
        else {
            gridView = convertView;
            views = (GridItemViews) gridView.getTag(R.string.GridViews);
        }

        // The album
        MINAlbum album = getHeaderItem(position);
        // The album index
        int albumPosition = getHeaderItemId(position);

        // =================================================================================================================================================
        //
        // Drag and Drop of an album item to another album
        //
        // =================================================================================================================================================

        // A pointer to the current object for use inside the listener
        final StickyGridHeadersSimpleArrayAdapter<T> adapter = this;

        // Each bind installs a fresh listener. Only DRAG_STARTED returns true; every other event,
        // including a drop, returns false.
        gridView.setOnDragListener(new View.OnDragListener() {
            @SuppressLint("DefaultLocale")
            public boolean onDrag(View v, DragEvent event) {

                int action = event.getAction();
                boolean result = false;

                // Dropping a cell onto itself does nothing
                if (v.getTag(R.string.GridState) == event.getLocalState()) {
                    // A cell whose GridState tag is the drag's own local state returns false, even
                    // to DRAG_STARTED, so it receives no further events from that drag.
                    result = false;

                } else {

                    // The local state must be a GridViewState, and the target cell must already
                    // carry one set by getView.
                    GridViewState draggedState = (GridViewState) event.getLocalState();
                    final GridViewState targetState = (GridViewState) v.getTag(R.string.GridState);

                    // Drags whose local state has no item, such as one started from a placeholder,
                    // are ignored.
                    if (draggedState.item == null) {
                        result = false; // Null
                    } else {
                        // Both itemLocation values are flat positions, converted here to in-album
                        // indices; each must be a key of mRealPositions or the unboxing throws. A
                        // drop on an empty album's placeholder gives index 0.
                        int fromPosition = adapter.mRealPositions.get(draggedState.itemLocation);
                        final int toPosition = adapter.mRealPositions.get(targetState.itemLocation);
                        int fromAlbum = draggedState.albumLocation;
                        int toAlbum = targetState.albumLocation;

                        switch (action) {

                            // Start of drag event
                            case DragEvent.ACTION_DRAG_STARTED:

                                // Reset pivot
                                fromAlbum = -1;
                                // These fields are static, so this reset is shared by all cells,
                                // and answering true keeps this cell receiving the rest of the
                                // drag.
                                previousFromAlbum = fromAlbum;

                                fromPosition = -1;
                                previousFromPosition = fromPosition;

                                return true;

                            // Performed only once when you drop into the target.
                            // That includes Album-Album & Album-Grid
                            case DragEvent.ACTION_DROP:

                                // sourceAlbum is looked up from the dragged state's album before
                                // the pivot logic below can reassign fromAlbum.
                                MINAlbum sourceAlbum = adapter.mItems.get(fromAlbum);
                                MINAlbum targetAlbum = adapter.mItems.get(toAlbum);

                                // The dragged state now points at the drop target
                                draggedState.albumLocation = targetState.albumLocation;
                                // The local state object itself is changed, so a later drop in the
                                // same drag starts from this target.
                                draggedState.itemLocation = targetState.itemLocation;

                                // The from position is not necessarily the position of THIS item.
                                // It can be the position of any item the user touches in the grid.

                                if (previousFromPosition == -1) {
                                    // First drop of this drag: only remember the target
                                    previousFromAlbum = toAlbum;
                                    // On the first drop, the indices from the dragged state are
                                    // used. For example, dragging item 0 of album 1 onto item 2 of
                                    // album 1 moves from 0 to 2, and album 1 index 2 is remembered
                                    // as the pivot.
                                    previousFromPosition = toPosition;

                                } else {

                                    // Use the previous target as the source of this move
                                    fromAlbum = previousFromAlbum;
                                    // On a later drop, the remembered pivot becomes the source.
                                    // For example, a pivot of album 1 index 2 with a new target at
                                    // index 0 moves from 2 to 0.
                                    fromPosition = previousFromPosition;

                                    // This will be used for the next operation
                                    previousFromAlbum = toAlbum;
                                    previousFromPosition = toPosition;
                                }

                                // The same album means a move; different albums mean a copy, with
                                // the source album keeping its item.
                                if (fromAlbum == toAlbum) {
                                    // Move the item within the album
                                    MINAlbumItem movedItem = sourceAlbum.albumItemsArray.get(fromPosition);
                                    // Remove then insert in the same list: [a, b, c] moved from 0
                                    // to 2 becomes [b, c] and then [b, c, a]. toPosition must not
                                    // exceed the list size after the removal.
                                    sourceAlbum.albumItemsArray.remove(fromPosition);
                                    sourceAlbum.albumItemsArray.add(toPosition, movedItem);
                                    // The caches are rebuilt right after the in-memory move,
                                    // before the file is written.
                                    adapter.notifyDataSetChanged();

                                    // Write to JSON
                                    try {

                                        MINVolume volume;
                                        // The volume is reloaded from the page's config file, and
                                        // only the target album's item list is replaced with the
                                        // in-memory order before writing, so other albums keep
                                        // their on-disk contents.
                                        File volumeFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, adapter.mPageItem.pageConfigFileName);
                                        volume = new MINVolume(volumeFile);
                                        MINAlbum album = volume.albumsArray.get(toAlbum);
                                        album.albumItemsArray.clear();
                                        for (int i = 0; i < sourceAlbum.albumItemsArray.size(); i++) {
                                            album.albumItemsArray.add(sourceAlbum.albumItemsArray.get(i));
                                        }

                                        volume.writeToDevice();

                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }

                                } else {

                                    // Copy the item into the target album; the source album keeps it
                                    MINAlbumItem copiedItem = new MINAlbumItem(sourceAlbum.albumItemsArray.get(fromPosition));
                                    // The copy is inserted at the target's in-album index; for
                                    // example, a drop on an empty album's placeholder inserts at
                                    // index 0.
                                    targetAlbum.albumItemsArray.add(toPosition, copiedItem);
                                    adapter.notifyDataSetChanged();

                                    // Write to JSON
                                    try {

                                        MINVolume volume;
                                        // As with a move, only the target album is rewritten in
                                        // the reloaded volume, so the source album on disk keeps
                                        // its item.
                                        File volumeFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, adapter.mPageItem.pageConfigFileName);
                                        volume = new MINVolume(volumeFile);
                                        MINAlbum album = volume.albumsArray.get(toAlbum);
                                        album.albumItemsArray.clear();
                                        for (int i = 0; i < targetAlbum.albumItemsArray.size(); i++) {
                                            album.albumItemsArray.add(targetAlbum.albumItemsArray.get(i));
                                        }

                                        volume.writeToDevice();

                                        adapter.notifyDataSetChanged();

                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                }
                                break;

                            default:
                                break;
                        }

                        // Every handled event apart from DRAG_STARTED ends here and returns false.
                        result = false;
                    }
                }
                return result;
            }
        });

        // bind data
        views.captionTextView.setVisibility(View.VISIBLE);
        // Visibility and alpha are reset on each bind because a recycled view may last have been a
        // hidden placeholder.
        views.optionButton.setVisibility(View.VISIBLE);
        gridView.setAlpha(1f);

        // The item itself
        final MINAlbumItem item = getItem(position);

        // If no item is returned, then we have an album with no items
        if (item == null) {

            // Here we want to make sure the row isn't visible
            gridView.setAlpha(0f);

            // Make sure there is no Album Name
            views.captionTextView.setVisibility(View.INVISIBLE);

            // Make sure the options button is not visible
            views.optionButton.setVisibility(View.INVISIBLE);

            // The placeholder keeps the regular cell size
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellWidth, MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellHeight);
            // The invisible placeholder still takes a full cell, so the empty album's section
            // keeps its height under the header.
            gridView.setLayoutParams(params);

            // The placeholder's state has a null item and its own flat position, so drops can land
            // on it while drags started from it are ignored by the listener's null check.
            GridViewState state = new GridViewState(volumeJSONPath, mPageItem, album, albumPosition, null, position);
            gridView.setTag(R.string.GridState, state);

        } else {

            // =================================================================================================================================================
            //
            // Album Item
            //
            // =================================================================================================================================================

            // -------- Instantiate View Items --------
            final ImageView thumbnailImageView = views.thumbnailImageView;           // Thumbnail
            final ImageView downloadWatermark = views.downloadWatermark;         // Download watermark
            final ImageView selectedView = views.selectedWatermark;         // selected watermark
            final ImageView itemTypeWatermark = views.itemTypeWatermark;            // Type watermark
            final TextView captionTextView = views.captionTextView;              // Caption label
            final ImageButton optionButton = views.optionButton;

            // -------- Determine Background Color --------
            thumbnailImageView.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellLabelBackgroundColor);


            // -------- Set The GridViewState & Listeners --------
            optionButton.setTag(item);

            captionTextView.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellLabelBackgroundColor);
            captionTextView.setTextSize(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellLabelFontSize);
            captionTextView.setTypeface(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellLabelFontTypeface);

            // The state of the cell, used by drag and drop
            GridViewState state = new GridViewState(volumeJSONPath, mPageItem, album, albumPosition, item, position);
            // The drag listener compares and reads this tag key; it replaces the state left by any
            // earlier bind of a recycled view.
            gridView.setTag(R.string.GridState, state);

            optionButton.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellLabelBackgroundColor);
            optionButton.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellButton_Options);

            // Puts the fragment into single-item edit mode for this item; the listener captures
            // the album and item bound here.
            optionButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Edit mode opens only for downloaded items while the fragment is in
                    // MODE_STANDARD; otherwise the tap is only logged.
                    if ((item.itemDownloadedFileSuccessfully) && (mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD)) {

                        mFragment.currentAlbum = album;
                        mFragment.currentAlbumItem = item;

                        // Leaving MODE_STANDARD also disables the header buttons and further
                        // option taps, since each of them checks for that mode.
                        mFragment.currentMode = MINPageTypeGridFragment.MODE_EDIT_SINGLE_ITEM;
                        mFragment.freezeGridView(); // refresh grid view
                        // The action mode is started through the main activity's shared instance
                        // with the fragment's callback, and the fragment keeps the returned mode.
                        mFragment.mActionMode = MINMainActivity.getSharedInstance().startSupportActionMode(mFragment.mActionModeCallback);

                    } else {
                        Log.d(TAG, "Album Item Name: " + item.getItemName() + " -> NOT DOWNLOADED");
                    }
                }
            });

            // -------- Thumbnail Image --------
            thumbnailImageView.setImageDrawable(item.getThumbnailDrawable());

            // -------- Select Watermark -------
            selectedView.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkSelectedImage);
            // mSelectedItems holds flat positions, so the selection follows the position, not the
            // item.
            selectedView.setVisibility(mSelectedItems.contains(position) ? View.VISIBLE : View.INVISIBLE);

            // ====================================================================
            // Change Watermark Image Down load icon
            // ====================================================================

            if ((!item.itemDownloadedFileSuccessfully) && (!item.itemCustomContent)) {
                // The download badge appears only for items that are neither downloaded nor custom
                // content.
                downloadWatermark.setVisibility(View.VISIBLE);
                downloadWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkDownloadImage);
            } else {
                downloadWatermark.setVisibility(View.INVISIBLE);
            }

            // ------- Set Thumbnail Alpha ---------
            if (!item.itemDownloadedFileSuccessfully) {
                // Half opacity marks any item whose file is not marked downloaded, including
                // custom content.
                thumbnailImageView.setAlpha(.50f);
            } else {
                thumbnailImageView.setAlpha(1f);
            }

            // ====================================================================
            // Change Watermark Image Progress
            // ====================================================================
            // Shown only while the item is downloading
            views.progressBar.setVisibility(item.downloadStatus == MINAlbumItem.kDownloadStatus_Downloading ? View.VISIBLE : View.INVISIBLE);
            // The bar is shown only while the status is kDownloadStatus_Downloading and is never
            // indeterminate.
            views.progressBar.setIndeterminate(false);

            // ====================================================================
            // Change Watermark Image Item type
            // ====================================================================
            itemTypeWatermark.setBackgroundColor(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellLabelBackgroundColor);

            // Types are matched by exact, case-sensitive strings, and the first match chooses the
            // watermark image.
            if (item.itemType.equals("TYPE_PHOTO")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkPhotoImage);
            } else if (item.itemType.equals("TYPE_VIDEO")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkVideoImage);
            } else if (item.itemType.equals("TYPE_PDF")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkPDFImage);
            } else if (item.itemType.equals("TYPE_AUDIO")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkAudioImage);
            } else if (item.itemType.equals("TYPE_HTML")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkHTMLImage);
            } else if (item.itemType.equals("TYPE_WHITEBOARD")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkWhiteboardImage);
            } else if (item.itemType.equals("TYPE_NAVIGATE_TO_PAGE")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkNavigateToPageImage);
            } else if (item.itemType.equals("TYPE_SHORTCUT")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkShortcutImage);
            } else if (item.itemType.equals("TYPE_MAP")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.gvCellWatermarkMapImage);
            }



            // -------- Album Item Text Label --------
            if (item.downloadStatus == MINAlbumItem.kDownloadStatus_Queued) {
                // Queued items show the queued label in place of their name.
                captionTextView.setText(R.string.queued_for_download);


            } else {


                captionTextView.setText(item.getItemName());
            }


            // Set the regular cell size
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellWidth, MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellHeight);
            // The same fixed cell size as the placeholder, taken from the market visual elements.
            gridView.setLayoutParams(params);
        }

        return gridView;
    }

    /**
     * Keeps the given list by reference, so mItems and the volume's album list are one object, and
     * builds the caches so getCount is valid right after construction.
     */
    private void init(Context context, List<MINAlbum> items, int headerResId, int itemResId) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
        refreshCache();
    }

    /**
     * View holder kept as a tag on each recycled cell, so a bind does not look up the seven child
     * views again.
     */
    public class GridItemViews {
        public ImageView thumbnailImageView;
        public ImageView downloadWatermark;
        public ImageView selectedWatermark;
        public ProgressBar progressBar;
        public ImageView itemTypeWatermark;
        public TextView captionTextView;
        public ImageButton optionButton;
    }




}
