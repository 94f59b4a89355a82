/*
 * Shows a dialog that lists the current app group's apps under their categories, lets the user
 * pick one app by its checkbox, and then uninstall it or choose it. onCreateView looks up the
 * saved app ID to preselect an app, builds the expandable adapter and wires the two buttons.
 * Checkbox clicks in the adapter update currentAppInfo through setCurrentAppInfo, then refresh the
 * buttons through setButtonStatus. The install button reports the chosen app and its category to
 * the hosting activity, which must implement OnAppSelectedListener, and then closes the dialog.
 * currentAppInfo is the state that the buttons, the adapter rows and the enable logic all share.
 */
package com.eltatia.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.eltatia.mi_master.R;

import java.util.ArrayList;

public class MINAppSelectionDialog extends DialogFragment {
	private ExpandableAppsListAdapter adapter;
	private Button installButton;
	private Button uninstallButton;
	private LinearLayout bottomButtonBar;
	private MINMarketDefinition currentMarketDefinition;
	private TextView titleView;
	private ExpandableListView listView;
	protected MINAppInfo currentAppInfo; 	// = the app the user currently has selected.
	protected MINMarket originalMarket;

	public interface OnAppSelectedListener {
		void onAppSelected(MINAppCategory appCategory, MINAppInfo appInfo);
	}

	/**
	 * Set in onAttach from the hosting activity and called only by the install button.
	 */
	OnAppSelectedListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast fails at attach time with a message naming the activity, instead of failing
			// at the first install click.
			mCallback = (OnAppSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAppSelectedListener");
		}
	}

    public View onCreateView(LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstance) {
    	
        //  Inflate the view.
    	View view = inflater.inflate(R.layout.fragment_app_selection,
                container);
    	
    	// Logs a timed analytics event each time the dialog's view is built.
    	FlurryAgent.logEvent("Change App", true);

    	// Now set the global references and assign the listeners.
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	
    	getDialog().setTitle(appConfig.currentAppGroup.appSelectionTitle);
    	// The title view belongs to the dialog's own frame, not the inflated layout, so it is
    	// looked up on the dialog; it must be found before initializeAllCustomizableViews styles
    	// it.
    	titleView = (TextView) getDialog().findViewById(android.R.id.title);
        listView = (ExpandableListView) view.findViewById(R.id.listView);
		installButton = (Button)view.findViewById(R.id.installAppButton);
		uninstallButton = (Button)view.findViewById(R.id.uninstallAppButton);
    	bottomButtonBar = (LinearLayout) view.findViewById(R.id.buttonBar);
    	
		// Initialize / customize all the UI elements to match the current market.
    	initializeAllCustomizableViews();

    	// Try and identify the current app.
    	String originalAppID = MINPreferences.getSharedInstance().getSettings_appID();
    	// The inner break leaves only the apps loop, so the check after it also stops the category
    	// loop, and the first app whose ID equals the saved preference wins; if none match,
    	// currentAppInfo stays null and both buttons start disabled.
    	for (MINAppCategory appCategory: appConfig.currentAppGroup.appCategoriesArray)
     	{
     		for (MINAppInfo appInfo:appCategory.appsArray)
     		{
    			if (appInfo.appID.equals(originalAppID))
    			{
    				this.currentAppInfo = appInfo;
    				break;
    			}
     		}
     		if (this.currentAppInfo != null) break;
     	}

        // Runs after the search so the buttons already reflect the preselected app.
        setButtonStatus();
        
        adapter = new ExpandableAppsListAdapter(inflater, appConfig.currentAppGroup.appCategoriesArray);
        listView.setAdapter(adapter);
        
        // Every category starts open, so all apps are visible without tapping group headers.
        expandAll(listView, adapter);

        // Assign appropriate listeners to our custom buttons.
        view.findViewById(R.id.uninstallAppButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                    	// Perform action on click.
                		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                		 // The list and the buttons are refreshed so each row's installed label
                		 // and the uninstall button reflect the uninstall.
                		 appConfig.uninstallApp(currentAppInfo);
                    	adapter.notifyDataSetChanged();
                    	setButtonStatus();
                    }
                }
        );
        
        view.findViewById(R.id.installAppButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                    	// Perform action on click.
                    	if (currentAppInfo != null)
                    	{
                    		// currentAppInfo holds only the app, so its category is found again by
                    		// ID; if no category contains that ID, null is passed to the callback.
                    		MINAppCategory targetAppCategory=null;
                         	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
	                    	for (MINAppCategory appCategory: appConfig.currentAppGroup.appCategoriesArray)
	                     	{
	                     		// The check sits at the top of the outer loop, so after the inner
	                     		// break the next pass ends the search.
	                     		if (targetAppCategory != null) break;
	
	                     		for (MINAppInfo appInfo:appCategory.appsArray)
	                     		{
	                    			if (appInfo.appID.equals(currentAppInfo.appID))
	                    			{
	                    				targetAppCategory = appCategory;
	                    				break;
	                    			}
	                     		}
	                     	}
	
	                    	
	                    	// Pass the selected values back to the parent fragment.
	                    	mCallback.onAppSelected(targetAppCategory, currentAppInfo);
	            			// Dismissed after the callback, so the listener runs while the dialog
	            			// is still showing.
	            			getDialog().dismiss();
                   	
                    	}

                    }
                }
        );

        return view;
	}

    /**
     * Install is enabled whenever an app is selected, and uninstall only when that app is also
     * installed according to the shared configuration; with nothing selected, both are disabled.
     */
    private void setButtonStatus()
    {
    	// Make sure the buttons are enabled or disabled appropriately.
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		if (currentAppInfo != null)
		{
			installButton.setEnabled(true);

			if (currentAppInfo != null)
			{
				if (appConfig.isAppInstalled(currentAppInfo))
					uninstallButton.setEnabled(true);
				else uninstallButton.setEnabled(false);
			}
			else uninstallButton.setEnabled(false);
			
		}
		else
		{
			installButton.setEnabled(false);
			uninstallButton.setEnabled(false);
		}
    }
    
	/**
	 * Styling applies only when the shared configuration has market visual elements; otherwise the
	 * title, buttons and bar keep their layout defaults. The view fields must be looked up before
	 * this call.
	 */
	private void initializeAllCustomizableViews() {
    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    	if (appConfig.currentMarketVisualElements != null)
    	{
    		MINMarketVisualElements.customizeTitleView(titleView);
    		MINMarketVisualElements.customizeBottomButton(installButton);
    		MINMarketVisualElements.customizeBottomButton(uninstallButton);
        	MINMarketVisualElements.customizeBottomButtonBar(bottomButtonBar);
    	}
	}

	/**
	 * Expands each group index from 0 to getGroupCount() minus one; for example, three categories
	 * expand groups 0, 1 and 2.
	 */
	private void expandAll(ExpandableListView listView, ExpandableAppsListAdapter adapter) {
	    int count = adapter.getGroupCount();
	    for (int i = 0; i < count; i++) {
	        listView.expandGroup(i);
	    }
	}
	
	/**
	 * Compares by reference, not by app ID, and redraws the rows only when a different object is
	 * chosen, so the checkboxes follow the new selection.
	 */
	protected void setCurrentAppInfo(MINAppInfo appInfo)
	{
		if (currentAppInfo != appInfo)
		{
			currentAppInfo = appInfo;
			//Notify if any changes to adapter.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Maps each category to a group and that category's appsArray to its children. It reads the
	 * dialog's currentAppInfo to decide which row's checkbox is checked.
	 */
	public class ExpandableAppsListAdapter extends BaseExpandableListAdapter {
		private final ArrayList<MINAppCategory> appCategoriesArray;
		public LayoutInflater inflater;
		/**
		 * Remembers the last checkbox that was drawn checked, so a click on another row can
		 * uncheck it at once without waiting for a redraw.
		 */
		public CheckBox prevAppCheckBox;	// reference to the currently selected radio button

		public ExpandableAppsListAdapter(LayoutInflater _inflater, ArrayList<MINAppCategory> _categories) {
			appCategoriesArray = _categories;
			inflater = _inflater;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return appCategoriesArray.get(groupPosition).appsArray.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// All child and group IDs are 0 and hasStableIds returns false, so the list cannot use
			// IDs to track rows.
			return 0;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final MINAppInfo appInfo = (MINAppInfo) getChild(groupPosition,
					childPosition);
			// Rows are recycled, so the labels, tag and click listener below are set again for the
			// app this row now shows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.app_row_details, parent,
						false);
			}
			
			final TextView appNameLabel = (TextView) convertView.findViewById(R.id.appNameLabel);
			final TextView appDescriptionLabel = (TextView) convertView.findViewById(R.id.appDescriptionLabel);
			final TextView appStatusLabel = (TextView) convertView.findViewById(R.id.appStatusLabel);
			final CheckBox appCheckBox = (CheckBox) convertView.findViewById(R.id.appCheckBox);

			final NetworkImageView appImageView = (NetworkImageView) convertView.findViewById(R.id.appImageView);

	    	//Figures out if the app is installed yet or not.
	    	MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
	    	
			// Load the app icon from its URL.
			String imageURL = appInfo.appIcon;
		    // The shared Volley ImageLoader fetches and caches the icon, and NetworkImageView
		    // drops the earlier request when a recycled row gets a new URL.
		    ImageLoader imageLoader = VolleyStore.getImageLoader();
		    appImageView.setImageUrl(imageURL, imageLoader);

			appNameLabel.setText(appInfo.appName);
			appDescriptionLabel.setText(appInfo.appDescription);
			
			// The installed label is recomputed from the shared configuration on each bind, which
			// is why uninstall calls notifyDataSetChanged.
			if (appConfig.isAppInstalled(appInfo))
			{
				appStatusLabel.setText(R.string.app_installed);
			}
			else
			{
				appStatusLabel.setText("");
			}
			
			// If the currently selected app, set the check box state appropriately.
			if (currentAppInfo != null)
			{
				// IDs are compared ignoring case here; a match checks the box and records it as
				// prevAppCheckBox.
				if (appInfo.appID.equalsIgnoreCase(currentAppInfo.appID))
				{
					appCheckBox.setChecked(true);
					prevAppCheckBox = appCheckBox;
				}
				else appCheckBox.setChecked(false);							
			}
			
			// The tag carries this row's app to the click listener, because the recycled view may
			// later show a different app.
			appCheckBox.setTag(appInfo);

			appCheckBox.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View arg0) {
	            	// A CheckBox toggles itself before onClick, so isChecked is the new state;
	            	// unchecking the selected box does nothing, and currentAppInfo keeps that app.
	            	boolean isChecked = appCheckBox.isChecked();
	            	if (isChecked)
	            	{
	            		MINAppInfo tempAppInfo = (MINAppInfo)appCheckBox.getTag();
	            		// The selection is set first, so the list redraw and setButtonStatus below
	            		// both see the new app.
	            		setCurrentAppInfo(tempAppInfo);
	            		
		            	//For the currently selected check texbox, turn off the original one (unless it is this one).
						if (prevAppCheckBox != null && prevAppCheckBox != appCheckBox) prevAppCheckBox.setChecked(false);
							
						//Update the button states.
			            setButtonStatus();											
	            	}
	            }
	        });
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return appCategoriesArray.get(groupPosition).appsArray.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return appCategoriesArray.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return appCategoriesArray.size();
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}


		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            // Inflated with no parent, and the root is cast to CheckedTextView, so the
	            // app_row_group layout's root must be a CheckedTextView.
	            convertView = inflater.inflate(R.layout.app_row_group, null);
	        }

	    	MINAppCategory category = (MINAppCategory) getGroup(groupPosition);
	        
	    	((CheckedTextView) convertView).setText(category.appCategoryName);
	        ((CheckedTextView) convertView).setChecked(isExpanded);

	        return convertView;
		}


		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows themselves are not selectable, so the only way to select an app is
			// through each row's checkbox listener.
			return false;
		}

	}
}
