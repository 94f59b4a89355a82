/*
 * Shows a full-screen background image chosen by device type (tablet or phone, from a boolean
 * resource) and by orientation. When the app info says background images come from the server and
 * an app directory is set, one of four JPEG files is read from that directory, and otherwise one
 * of four bundled drawables is used. The constructor records the instance in MINAppConfiguration;
 * the image loads in onCreateView and again on configuration change, and the bitmap is recycled in
 * onDetach.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.eltatia.mi_master.R;

import org.apache.commons.io.FilenameUtils;

// A simple Fragment subclass.
public class MINPageTypeInitializationFragment extends Fragment {

    /**
     * File names looked up inside appConfig.appDirectoryOnDevice.
     */
    public static final String kPhone_Portrait = "phone_portrait.jpg";
    public static final String kPhone_Landscape = "phone_landscape.jpg";
    public static final String kTablet_Portrait = "tablet_portrait.jpg";
    public static final String kTablet_Landscape = "tablet_landscape.jpg";

    private ImageView imageView;
    /**
     * Kept so the decoded bitmap can be recycled in onDetach.
     */
    private Bitmap backgroundBitmap;

    /**
     * Every new instance replaces the reference stored in currentInitializationFragment.
     */
    public MINPageTypeInitializationFragment() {
        // Get a references to this fragment
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        appConfig.currentInitializationFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.initialization_fragment, container, false);
        this.imageView = (ImageView) rootView.findViewById(R.id.initialization_imageView);

        loadImage();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // The view is cleared first so it never draws the bitmap after it has been recycled.
        this.imageView.setImageBitmap(null);
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        super.onDetach();
    }

    /**
     * Picks one of four images from the tablet flag and orientation and shows it; it needs
     * imageView from onCreateView to be set.
     */
    public void loadImage() {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        boolean isTablet = MINApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
        // Any orientation that is not portrait, including undefined, is treated as landscape.
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        if ((appConfig.currentAppInfo != null)
                && appConfig.currentAppInfo.backgroundImagesOnServer
                && (! StringUtils.isNullOrBlank(appConfig.appDirectoryOnDevice))) {
            String imageURL = appConfig.appDirectoryOnDevice;

            if (imageURL != null) {
                if (isTablet) {
                    if (isPortrait) {
                        // commons-io concat joins directory and name, so "/x/app" becomes
                        // "/x/app/tablet_portrait.jpg".
                        imageURL = FilenameUtils.concat(imageURL, kTablet_Portrait);
                    } else {
                        imageURL = FilenameUtils.concat(imageURL, kTablet_Landscape);
                    }
                } else {
                    if (isPortrait) {
                        imageURL = FilenameUtils.concat(imageURL, kPhone_Portrait);
                    } else {
                        imageURL = FilenameUtils.concat(imageURL, kPhone_Landscape);
                    }
                }
                backgroundBitmap = BitmapFactory.decodeFile(imageURL);
                // decodeFile gives null when the file is missing or cannot be decoded, and then
                // the view keeps whatever image it already showed.
                if (backgroundBitmap != null) {
                    imageView.setImageBitmap(backgroundBitmap);
                }
            }
        } else {
            // Set background to defaults
            if (isTablet) {
                if (isPortrait) {
                    backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tablet_portrait);
                } else {
                    backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tablet_landscape);
                }
            } else {
                if (isPortrait) {
                    backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.phone_portrait);
                } else {
                    backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.phone_landscape);
                }
            }
            // The bundled drawables are shown without a null check, unlike the downloaded files.
            imageView.setImageBitmap(backgroundBitmap);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;

        // A zero nextAnim means no transition resource was given, so null keeps the default
        // behaviour.
        if (nextAnim == 0) {
            anim = null;
        } else {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // If the nav drawer is open, close it.
                    if (MINMainActivity.getSharedInstance().mDrawerLayout.isDrawerOpen(Gravity.START)) {
                        MINMainActivity.getSharedInstance().mDrawerLayout.closeDrawer(MINMainActivity.getSharedInstance().mDrawerList);
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        return anim;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only when the host activity handles configuration changes itself instead of
        // being re-created, and it reloads the image for the new orientation.
        loadImage();
    }
}
