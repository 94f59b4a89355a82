/*
 * Shows an app-information dialog. onCreateView inflates the layout, fills the version and
 * push-notification texts from the shared configuration and the package manager, starts loading a
 * splash image from the current app's server directory, and makes the OK button dismiss the
 * dialog.
 */
package com.eltatia.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.eltatia.mi_master.R;

public class MINAppInfoActivity extends DialogFragment {
	
	private ImageView mImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.fragment_app_info, container);
		
		getDialog().setTitle(getString(R.string.appInfoTitle));
		
		getAppInfo(view);
		
		loadImageView(view);
		
		View okButton = view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();				
			}
		});
		
		return view;
	}
	
	private void loadImageView(View view) {
		mImageView = (ImageView) view.findViewById(R.id.appInfoImageView);
		ImageLoader imageLoader = VolleyStore.getImageLoader();
		
		MINPreferences preferences = MINPreferences.getSharedInstance();
		// The URL is built from the current app's server directory (setAppDirectories). no_image
		// is shown while loading and on error.
		String fileToLoad = MINFileUtils.stringByAppendingPathComponent(preferences.getCurrentAppDirOnServer(), "splashScreenImage_Tablet.png");
		imageLoader.get(fileToLoad, ImageLoader.getImageListener(mImageView, R.drawable.no_image, R.drawable.no_image));
	}
	
	/**
	 * appName comes from the shared configuration's currentAppInfo, which must be set before the
	 * dialog opens, or dereferencing it throws. For example, name MyApp, version 2.1 and code 45
	 * give MyApp, then the version_string text, then 2.1 (45).
	 */
	private void getAppInfo(View view) {
		Context context = getActivity().getApplicationContext();
		getActivity().getApplicationContext().getPackageManager();
		try {
			MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
			String appName = appConfig.currentAppInfo.appName;
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String buildNumber = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			String versionString = appName + " " + getString(R.string.version_string) + " " + versionName + " (" + buildNumber + ")";
			
			TextView textView = (TextView)view.findViewById(R.id.versionText);
			textView.setText(versionString);
			
			String pushNotificationID = MINUrbanAirship.getSharedInstance().getPushNotificationID();
			String pushNotificationIDString = getString(R.string.pushNotificationInfoTitle) + pushNotificationID;
			// A null or blank ID shows an empty line instead of the title with nothing after it.
			if (StringUtils.isNullOrBlank(pushNotificationID)) {
				pushNotificationIDString = "";
			}
			textView = (TextView)view.findViewById(R.id.pushNotificationID);
			textView.setText(pushNotificationIDString);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
