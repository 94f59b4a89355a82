/*
 * Binds a list of MINPageDefinition objects to list rows, one row per page, showing each page's
 * name, description and image styled with the shared configuration's current market visual
 * elements.
 */
package com.eltatia.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatia.mi_master.R;

import java.util.ArrayList;

public class MINPageDefinitionAdapter extends BaseAdapter {
	/**
	 * Each adapter reads its own list. A null list makes getCount throw.
	 */
	public ArrayList<MINPageDefinition> pageDefinitionArray = null;
	Context mContext;

	public MINPageDefinitionAdapter(Context context,
			ArrayList<MINPageDefinition> pages) {
		pageDefinitionArray = pages;
		mContext = context;
	}

	public int getCount() {
		return pageDefinitionArray.size();
	}

	public MINPageDefinition getItem(int position) {
		return pageDefinitionArray.get(position);
	}

	/**
	 * Ids are positions, so an item's id changes when the list is reordered or items are inserted
	 * before it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MINAppConfiguration config = MINAppConfiguration
				.getSharedInstance();
		View view = convertView;
		// Only a missing convertView is inflated. A recycled row is reused as it is, so every
		// field below must be set on each call, or the row would show the previous page's values.
		// Inflating with a null parent ignores the layout root's layout parameters.
		if (view == null) {			
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view = inflater.inflate(R.layout.activity_minpagedefinition_list_item,
					null);
			
			
		}

		view.setBackgroundColor(config.currentMarketVisualElements.pageBackgroundColor);
		MINPageDefinition page = pageDefinitionArray.get(position);

		TextView pageNameTextView = (TextView) view.findViewById(R.id.pageNameTextView);
		pageNameTextView.setTextColor(config.currentMarketVisualElements.pageTitleTextColor);
		pageNameTextView.setTextSize(config.currentMarketVisualElements.pageTitleFontSize);		
		pageNameTextView.setTypeface(config.currentMarketVisualElements.pageTitleFontTypeface);
		
		TextView pageDescriptionTextView = (TextView) view.findViewById(R.id.pageDescriptionTextView);
		pageDescriptionTextView.setTextColor(config.currentMarketVisualElements.pageDescriptionTextColor);
		pageDescriptionTextView.setTextSize(config.currentMarketVisualElements.pageDescriptionFontSize);		
		pageDescriptionTextView.setTypeface(config.currentMarketVisualElements.pageDescriptionFontTypeface);
		
		
		ImageView imageView = (ImageView) view.findViewById(R.id.pageImageView);

		pageNameTextView.setText(page.pageName);
		pageDescriptionTextView.setText(page.pageDescription);

		String pathToImage = MINFileUtils
				.stringByAppendingPathComponent(
						config.currentMarketAssetsOnDevice,
						page.pageImageName);
		// The image is decoded from disk on every call. If the file is missing or cannot be
		// decoded, createFromPath returns null, which clears the image view.
		Drawable image = Drawable.createFromPath(pathToImage);
		imageView.setImageDrawable(image);

		return view;
	}

}
