/*
 * Full-screen photo viewer for an album item, with a thumbnail gallery strip, fling navigation,
 * pinch zoom, toolbars that hide on a timer, sharing and an edit dialog. onCreate reads the item,
 * album and page-config extras and parses the matching page file. It loads every downloaded photo
 * of that album into mImageItemArrayList, or falls back to the single requested item, then binds
 * the list to the Gallery through ImageAdapter. setCurrentItem is the only place mCurrentItem is
 * assigned, and it refreshes the share intent, the title and the zoomable image. The toolbars hide
 * after a delay posted on mHideToolbarsHandler. finish reports through the IMAGE_ITEM_CHANGE extra
 * whether the item was edited.
 */
package com.eltatia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.imagezoom.ImageViewTouch;
import com.android.imagezoom.ImageViewTouchBase;
import com.android.imagezoom.utils.DecodeUtils;
import com.eltatia.mi_master.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * This activity will display a full screen view of the content item (Photo Only)
 *
 */
public class MINImageViewerActivity extends ActionBarActivity implements ViewSwitcher.ViewFactory, SwipeInterface, IUpdateItem {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Milliseconds, passed to postDelayed.
     */
    private static final int HIDE_TOOLBARS_TIMER = 5000; // 5 seconds before hiding the toolbars

    public static final String CURRENT_ITEM_GUID_EXTRA = "CurrentItemGUIDExtra";
    public static final String CURRENT_ALBUM_GUID_EXTRA = "CurrentAlbumGUIDExtra";
    public static final String PAGE_CONFIG_FILE_NAME_EXTRA = "PageConfigFileNameExtra";
    /**
     * Result extra key; its value is the string "true" or "false", not a boolean.
     */
    public static final String IMAGE_ITEM_CHANGE = "ImageItemChange";

    private ActionBar mActionBar;

    private ImageViewTouch mImage;

    public Gallery gallery;
    private ArrayList<ImageItem> mImageItemArrayList = new ArrayList<ImageItem>();
    private ImageItem mCurrentItem;

    /**
     * Set by refreshItem after an edit and read by finish to build the activity result.
     */
    public boolean bItemChange = false; // mark if an item has been updated or not

    /**
     * These three defaults are replaced in the constructor by values derived from the system view
     * configuration.
     */
    public float swipeMinDistance = 120;
    public float swipeMax = 250;
    public int swipeVelocity = 200;

    ShareActionProvider mShareActionProvider;

    String pageConfigFileName;

    /**
     * Created during construction, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private Handler mHideToolbarsHandler = new Handler();
    /**
     * Hides the toolbars once and does not reschedule itself; showing them again starts a new
     * delay.
     */
    private Runnable mHideToolbarsRunnable = new Runnable() {
        @Override
        public void run() {
            if(isToolbarsVisible()){
                setToolbarsVisible(false);
            }
        }
    };

    /**
     * Uses the application context because the activity has no usable context yet. Example: a
     * scaled paging slop of 32 px at density 2 gives swipeMinDistance 64, swipeMax 128 and
     * swipeVelocity equal to the system minimum fling velocity.
     */
    public MINImageViewerActivity() {
        super();
        ViewConfiguration vc = ViewConfiguration.get(MINApplication.getAppContext());
        DisplayMetrics dm = MINApplication.getAppContext().getResources().getDisplayMetrics();
        swipeMinDistance = vc.getScaledPagingTouchSlop() * dm.density;
        swipeVelocity = vc.getScaledMinimumFlingVelocity();
        swipeMax = swipeMinDistance * 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added. The overlay lets the action
        // bar float over the image, so hiding it does not resize the layout.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setTheme(R.style.CustomActionBarTheme);
        setContentView(R.layout.activity_image_viewer);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setIcon(null);// Set the logo to null
        mActionBar.setBackgroundDrawable(new ColorDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.tbTopBackgroundColor));

        // Requires the launching intent to carry extras; getExtras() returns null otherwise.
        String currentItemGUID = getIntent().getExtras().getString(CURRENT_ITEM_GUID_EXTRA);
        String currentAlbumGUID = getIntent().getExtras().getString(CURRENT_ALBUM_GUID_EXTRA);
        pageConfigFileName = getIntent().getExtras().getString(PAGE_CONFIG_FILE_NAME_EXTRA);

        mImage = (ImageViewTouch) findViewById(R.id.image);

        // Set the default view to fit shortest screen side
        mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // A single tap toggles the toolbars, and showing them restarts the hide delay.
        mImage.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                if(isToolbarsVisible()){
                    setToolbarsVisible(false);
                }else{
                    setToolbarsVisible(true);
                }
            }
        });
        mImage.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                Log.d(TAG, "onDoubleTap");
            }
        });
        mImage.setOnDrawableChangedListener(new ImageViewTouchBase.OnDrawableChangeListener() {
            @Override
            public void onDrawableChanged(Drawable drawable) {
                // Reset hide timer when the displayed drawable changes
                resetHideToolbarsTimer();
            }
        });
        mImage.setFlingEventListener(new ImageViewTouch.OnImageViewTouchFlingEventListener() {
            @Override
            public void onFlingEvent(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Ignore invalid events
                try {
                    // A fling whose vertical travel exceeds swipeMax is ignored, so mostly
                    // vertical drags never change the photo.
                    if (Math.abs(e1.getY() - e2.getY()) > swipeMax) {
                        return;
                    }
                    // The finger moving leftward (start x greater than end x) calls onLeftToRight,
                    // which advances to the next photo. Example: x from 500 to 300 is 200 > 64,
                    // and with velocityX above the minimum the next photo is shown.
                    if (e1.getX() - e2.getX() > swipeMinDistance
                            && Math.abs(velocityX) > swipeVelocity) {
                        onLeftToRight(null);
                    } else if (e2.getX() - e1.getX() > swipeMinDistance
                            && Math.abs(velocityX) > swipeVelocity) {
                        onRightToLeft(null);
                    }
                } catch (Exception e) {
                    // nothing
                }
            }
        });

        // This item is used when no album GUID is given, or when it is not found in the album.
        MINAlbumItem currentAlbumItem = MINAppConfiguration
                .getSharedInstance()
                .findAlbumItemByGUID(currentItemGUID);

        // If we have an album GUID we build the full list of photo items
        // Otherwise, we will just load the current item
        int startingPosition = 0;
        // The album list is built only when an album GUID is given. counter counts only the photos
        // actually added, so it always equals the new item's index in mImageItemArrayList.
        if(!StringUtils.isNullOrBlank(currentAlbumGUID)){
            int counter = 0; // we need our own counter because of photo count
            // Find the current page first then search for the requested album
            for(MINPageDefinition page : MINAppConfiguration.getSharedInstance().currentPageArray){
                // Only the first page whose config file name matches is parsed.
                if(page.pageConfigFileName.equals(pageConfigFileName)){
                    try {
                        File pageFile = new File(
                                MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice,
                                page.pageConfigFileName);
                        // A JSONException from parsing is caught below, which can leave the list
                        // empty or partly filled and lead to the single-item fallback.
                        MINVolume volume = new MINVolume(pageFile);
                        for(MINAlbum album : volume.albumsArray){
                            if(album.albumGUID.equals(currentAlbumGUID)){
                                for(MINAlbumItem item : album.albumItemsArray){
                                    // Only photo items whose file was downloaded are listed, so a
                                    // non-photo or undownloaded current item is never matched
                                    // here.
                                    if(item.itemType.equals("TYPE_PHOTO") && item.itemDownloadedFileSuccessfully){
                                        ImageItem imageItem = new ImageItem();
                                        imageItem.item = item;
                                        imageItem.activity = this;
                                        mImageItemArrayList.add(imageItem);
                                        if(item.itemGUID.equals(currentItemGUID)){
                                            // We found the current item, so we have ourselves the "initial position"
                                            startingPosition = counter;
                                            // mActionBar is already assigned above, which
                                            // setCurrentItem needs to set the title.
                                            setCurrentItem(startingPosition);
                                        }
                                        counter++;
                                    }
                                }
                                // We added all the items, no need to search any further
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only the first matching page is searched
                    break;
                }

            }
        }
        // With an album that does not contain the item, the item is appended after the album
        // photos. Example: 3 album photos plus the item give size 4, so startingPosition is 3.
        if(mCurrentItem == null){
            // no album GUID, or the current item was not found in its album's page file, so
            // let's just add the current one
            ImageItem imageItem = new ImageItem();
            imageItem.item = currentAlbumItem;
            imageItem.activity = this;
            mImageItemArrayList.add(imageItem);

            startingPosition = mImageItemArrayList.size() - 1;
            setCurrentItem(startingPosition);
        }

        gallery = (Gallery) findViewById(R.id.gallery1);
        // The list is complete by this point and is not changed later, so the adapter never needs
        // a data-change notification.
        gallery.setAdapter(new ImageAdapter(this));

        // Only a thumbnail click changes the displayed photo; scrolling the strip alone does not.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                setCurrentItem(position);
            }
        });

        // Only highlights the thumbnail; it does not fire the click listener, so the image is not
        // loaded a second time.
        gallery.setSelection(startingPosition);
        gallery.setSpacing(10);

        // set the color
        gallery.setBackgroundDrawable(new ColorDrawable(MINAppConfiguration.getSharedInstance().currentMarketVisualElements.tbTopBackgroundColor));
    }

    @Override
    public void onPause(){
        super.onPause();
        // Cancels the pending hide so it cannot run while the activity is in the background.
        stopHideToolbarsTimer();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Restart the timer
        resetHideToolbarsTimer();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        stopHideToolbarsTimer();
    }

    private void setImage(){
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        String baseContentDirectory;
        // Items flagged as custom content are read from the custom content directory, all others
        // from the market content directory.
        if(mCurrentItem.item.itemCustomContent){
            baseContentDirectory = appConfig.currentMarketCustomContentOnDevice;
        }else{
            baseContentDirectory = appConfig.currentMarketContentOnDevice;
        }

        Uri imageUri = Uri.parse(
                MINFileUtils.stringByAppendingPathComponent(
                        baseContentDirectory,
                        mCurrentItem.item.itemFileName));

        Bitmap bitmap = DecodeUtils.decode(this, imageUri, -1, -1);
        if (bitmap != null) {
            // The matrix is created lazily. An identity matrix is passed as null, so the view
            // applies its own display type.
            if (imageMatrix == null) {
                imageMatrix = new Matrix();
            }
            mImage.setImageBitmap(bitmap, imageMatrix.isIdentity() ? null : imageMatrix, -1, -1);
        } else {
            Toast.makeText(this, "Failed to load the image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by MINAlbumItemFragment through IUpdateItem after an edit. It copies the new name and
     * description into the current item and rebuilds the share text and title without reloading
     * the image. Setting bItemChange makes finish tell the parent to refresh.
     */
    @Override
    public void refreshItem(MINAlbumItem item) {
        mCurrentItem.item.setItemName(item.getItemName());
        mCurrentItem.item.itemDescription = item.itemDescription;
        setShareIntent();

        mActionBar.setTitle(mCurrentItem.item.getItemName());
        bItemChange = true;
    }

    /**
     * Per-photo holder that decodes its drawables on first request and then reuses them.
     */
    private class ImageItem {
        MINAlbumItem item;
        Drawable drawableImage;
        Drawable drawableThumb;
        Activity activity;

        public Drawable getDrawableImage(){
            if(drawableImage == null){
                // Decodes the full image once, sized to the display's width and height, and caches
                // it.
                int width = activity.getWindowManager().getDefaultDisplay().getWidth();
                int height = activity.getWindowManager().getDefaultDisplay().getHeight();
                File imageFile = item.getFile();
                drawableImage = new BitmapDrawable(activity.getResources(), Utils.getSharedInstance().GetBitmapWithSize(imageFile, width,height));
            }
            return drawableImage;
        }

        public Drawable getDrawableThumb(){
            if(drawableThumb == null){
                File thumbnailFile = item.getThumbnail();
                // Drawable.createFromPath returns null for an unreadable file, which leaves that
                // thumbnail blank.
                drawableThumb = Drawable.createFromPath(thumbnailFile.getAbsolutePath());
            }
            return drawableThumb;
        }
    }

    public class ImageAdapter extends BaseAdapter {
        public int itemBackground;
        public Context context;
        public ImageAdapter(Context c) {
            context = c;
            // Reads the first attribute of the Gallery1 styleable with 0 as default; recycle
            // returns the TypedArray to the system pool.
            TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
            itemBackground = a.getResourceId(0, 0);
            a.recycle();
        }

        public int getCount() {
            return mImageItemArrayList.size();
        }

        public Object getItem(int position) {
            return mImageItemArrayList.get(position);
        }

        /**
         * Item ids are simply list positions.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new 150x120 pixel center-cropped view on each call. The decoded thumbnail
         * itself is cached in its ImageItem.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(context);
            ImageItem item = mImageItemArrayList.get(position);
            Drawable drawable = item.getDrawableThumb();
            imageView.setImageDrawable(drawable);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new Gallery.LayoutParams(150, 120));
            return imageView;
        }
    }

    private Matrix imageMatrix;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_viewer_menu, menu);

        MenuItem shareMenuItem = menu.findItem(R.id.imageViewer_share);
        // Until this runs mShareActionProvider is null, so setShareIntent calls made from onCreate
        // do nothing and this call fills in the first intent.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);

        setShareIntent();

        return true;
    }

    /**
     * Shares the item's name, its description when present, and its server URL as text. Without a
     * server URL it copies the file from the custom content directory to the external storage root
     * and attaches it as a stream. Any exception during the copy leaves the intent without an
     * attachment.
     */
    private void setShareIntent(){
        // set the share intent now
        if(mShareActionProvider != null){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/plain");
            String linkString = "\n<" + getString(R.string.share_file_name) +" "+ mCurrentItem.item.getItemName() +">";
            if(mCurrentItem.item.itemDescription != null && mCurrentItem.item.itemDescription.length()>0)
                linkString += "\n<" + getString(R.string.share_file_description) +" "+ mCurrentItem.item.itemDescription +">";
            if(!StringUtils.isNullOrBlank(mCurrentItem.item.getItemFileURLOnServer())){
                linkString += "\n" + mCurrentItem.item.getItemFileURLOnServer();
                // Share the link as text
                shareIntent.putExtra(Intent.EXTRA_TEXT, linkString);
            }else{
                try {
                    File sd = Environment.getExternalStorageDirectory();

                    if (sd.canWrite()) {
                        File currentFile = new File(MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice, mCurrentItem.item.itemFileName);
                        File backupFile = new File(sd, mCurrentItem.item.itemFileName);

                        if (currentFile.exists()) {
                            FileChannel src = new FileInputStream(currentFile).getChannel();
                            FileChannel dst = new FileOutputStream(backupFile).getChannel();
                            // Copies the whole file, from offset 0 through src.size() bytes.
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();
                            Uri uri = Uri.fromFile(backupFile);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                    }
                } catch (Exception e) {
                    // nothing
                }

            }
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.imageViewer_edit:
                {
                    // Editing requires a page config file name; without one, an information dialog
                    // is shown instead.
                    if(StringUtils.isNullOrBlank(pageConfigFileName)){
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.info)
                            .setMessage(R.string.cannot_edit_here)
                            .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            });
                        dialog.show();
                    }else {
                        // Open the dialog box
                        FragmentManager fm = getSupportFragmentManager();
                        MINAlbumItemFragment editItem = new MINAlbumItemFragment();
                        // The fragment reports edits back through refreshItem. Retaining the
                        // instance keeps it across configuration changes, and it cannot be
                        // dismissed by back or an outside tap.
                        editItem.delegate = this;
                        editItem.mItem = mCurrentItem.item;
                        editItem.pageConfigFileName = pageConfigFileName;
                        editItem.setRetainInstance(true);
                        editItem.setCancelable(false);
                        editItem.show(fm, "AlbumItemDetailsFragment");
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    // If we press the up button, call finish, so we can inform the parent (so it can refresh its list) of the changes.
    public Intent getSupportParentActivityIntent(){
        // finish runs first so the result intent is set before the parent activity is resolved.
        finish();
        return super.getSupportParentActivityIntent();
    }

    public void finish(){
        // The result code is RESULT_OK in every case; only the extra tells whether an edit
        // happened.
        Intent returnIntent = new Intent();
        if(bItemChange){
            returnIntent.putExtra(IMAGE_ITEM_CHANGE, "true");
        }else{
            returnIntent.putExtra(IMAGE_ITEM_CHANGE, "false");
        }

        setResult(RESULT_OK, returnIntent);
        super.finish();
    }


    /**
     * itemPosition must be a valid index. mCurrentItem is assigned first because setShareIntent,
     * the title and setImage all read it.
     */
    private void setCurrentItem(int itemPosition){
        mCurrentItem = mImageItemArrayList.get(itemPosition);
        setShareIntent();
        mActionBar.setTitle(mCurrentItem.item.getItemName());
        setImage();
    }

    @Override
    public View makeView() {
        // Factory view for a ViewSwitcher: a black, full-size image view that fits the picture
        // inside its bounds.
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return i;
    }

    /**
     * Showing restarts the hide delay and hiding cancels it, so a hide never runs after a manual
     * hide.
     */
    private void setToolbarsVisible(boolean visible){
        if(visible){
            getSupportActionBar().show();
            gallery.setVisibility(View.VISIBLE);
            resetHideToolbarsTimer();
        }else{
            getSupportActionBar().hide();
            gallery.setVisibility(View.GONE);
            stopHideToolbarsTimer();
        }
    }

    private void resetHideToolbarsTimer(){
        // Cancels first so at most one hide is pending at a time.
        stopHideToolbarsTimer();
        if(mHideToolbarsHandler != null){
            mHideToolbarsHandler.postDelayed(mHideToolbarsRunnable, HIDE_TOOLBARS_TIMER);
        }
    }

    private void stopHideToolbarsTimer(){
        if(mHideToolbarsHandler!=null){
            // A null token clears every callback and message on this handler; the hide runnable is
            // the only thing posted to it here.
            mHideToolbarsHandler.removeCallbacksAndMessages(null);
        }
    }

    private boolean isToolbarsVisible(){
        boolean isVisible = false;
        // Any exception counts as hidden, so a tap then tries to show the toolbars.
        try{
            isVisible = getSupportActionBar().isShowing();
        }catch(Exception e){

        }
        return isVisible;
    }

    @Override
    public void onLeftToRight(View v) {
        // Advances one photo and clamps at the last one. Example: with 3 items at position 2,
        // position 3 is clamped back to 2 and the same photo is reloaded.
        int position = gallery.getSelectedItemPosition();
        position++;
        if (position >= gallery.getAdapter().getCount()) {
            position = gallery.getAdapter().getCount() - 1;
        }
        gallery.setSelection(position);
        setCurrentItem(position);
    }

    @Override
    public void onRightToLeft(View v) {
        int position = gallery.getSelectedItemPosition();
        position--;
        // Steps back one photo and clamps at the first one, so position 0 reloads the first photo.
        if (position < 0) {
            position = 0;
        }
        gallery.setSelection(position);
        setCurrentItem(position);
    }

}
