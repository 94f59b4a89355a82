/*
 * Shows a dialog that lists the current app's markets, grouped by category in an expandable list;
 * the user ticks one market and then installs it (loads it) or uninstalls it. onCreateView finds
 * the views, styles them when visual elements are loaded, takes the loaded market as the starting
 * selection and wires the two buttons. The inner adapter builds one row per category and one row
 * per market definition. Ticking a row's checkbox calls setCurrentMarketDefinition, which stores
 * the choice, redraws the list and recomputes the button states through setButtonStatus. The
 * install button records the chosen market's category in preferences and asks the main activity to
 * load the market, unless it is already the loaded one; either way the dialog closes.
 */
package com.eltatia.common;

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

public class MINMarketSelectionDialog extends DialogFragment
{
    /**
     * The market that was loaded when the dialog opened; the install handler compares its id with
     * the ticked one to decide whether anything must be loaded.
     */
    protected MINMarket originalMarket;

    private ExpandableMarketsListAdapter adapter;

    /**
     * The ticked market. It starts as the loaded market's definition, or null when no market is
     * loaded, in which case both buttons are disabled.
     */
    private MINMarketDefinition currentMarketDefinition;

    private TextView titleView;
    private ExpandableListView listView;
    private Button installButton;
    private Button uninstallButton;
    private LinearLayout bottomButtonBar;

    // -------------------------------------------------
    // -------------------------------------------------
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        // The layout supplies the list, the two buttons and the button bar that are looked up
        // below.
        View view = inflater.inflate(R.layout.fragment_markets, container);

        // Send a Flurry report for this activity
        FlurryAgent.logEvent("Market Change", true);

        // Change the Checked list title
        getDialog().setTitle(getString(R.string.marketsTitle));

        // --------------------
        // Update the views with values/customize them
        // --------------------

        // Get the title view
        titleView = (TextView) getDialog().findViewById(android.R.id.title);

        listView = (ExpandableListView) view.findViewById(R.id.listView);

        installButton = (Button) view.findViewById(R.id.installMarketButton);
        uninstallButton = (Button) view.findViewById(R.id.uninstallMarketButton);
        bottomButtonBar = (LinearLayout) view.findViewById(R.id.buttonBar);

        // Runs only after all the views have been found, because the styling calls receive these
        // references.
        this.initializeAllCustomizableViews();

        MINAppConfiguration currentAppConfig = MINAppConfiguration.getSharedInstance();

        // Initialize the original market and the current market definition
        originalMarket = currentAppConfig.currentMarket;
        // currentMarket is null when no market is loaded, and the selection then starts empty.
        if (originalMarket != null)
        {
            currentMarketDefinition = originalMarket.marketDefinition;
        }

        // Set the button status based on the current market definition selected
        this.setButtonStatus();

        // Installed labels are looked up again each time a row is drawn, so notifyDataSetChanged
        // is enough to refresh them.
        adapter = new ExpandableMarketsListAdapter(inflater, MINAppConfiguration.getSharedInstance().currentAppInfo.marketCategoriesArray);

        listView.setAdapter(adapter);
        // Every group is opened at start, so each market is visible without tapping its category.
        expandAll(listView, adapter);

        // Set up the button listeners
        view.findViewById(R.id.uninstallMarketButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Looks up the market object by the ticked definition's id. If no object has that
                // id, nothing is uninstalled, but the list and the buttons are still refreshed.
                MINAppConfiguration currentAppConfig = MINAppConfiguration.getSharedInstance();

                // Uninstall the market
                MINMarket currentMarket = currentAppConfig.currentAppInfo.getMarketWithGUID(currentMarketDefinition.marketGUID);
                if (currentMarket != null)
                    currentMarket.uninstallMarket();

                // Redraws the rows so the installed label updates, and refreshes the buttons.
                adapter.notifyDataSetChanged();
                setButtonStatus();
            }
        });

        view.findViewById(R.id.installMarketButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Linear search across all categories for the one holding the ticked id. The first
                // match is stored in preferences and both loops stop, so if an id appears in two
                // categories only the first one is recorded; with no match, preferences are left
                // as they were.
                MINAppConfiguration currentAppConfig = MINAppConfiguration.getSharedInstance();

                // Store the selected market category
                MINMarketCategory targetMarketCategory = null;
                for (MINMarketCategory marketCategory: currentAppConfig.currentAppInfo.marketCategoriesArray)
                {
                    // This loop variable shadows the field, which is why the field is reached
                    // through MINMarketSelectionDialog.this.
                    for (MINMarketDefinition currentMarketDefinition: marketCategory.marketDefinitionsArray)
                    {
                        if (currentMarketDefinition.marketGUID.equals(MINMarketSelectionDialog.this.currentMarketDefinition.marketGUID))
                        {
                            targetMarketCategory = marketCategory;
                            MINPreferences.getSharedInstance().setMarketCategoryID(marketCategory.marketCategoryGUID);
                            break;
                        }
                    }
                    if (targetMarketCategory != null)
                        break;
                }

                //
                // If the selection has changed from the original, load the selected market
                // Otherwise, just dismiss the view
                //

                if (originalMarket != null &&
                        originalMarket.marketDefinition.marketGUID.equals(currentMarketDefinition.marketGUID))
                {
                    // Same id as the loaded market: there is nothing to load, so the dialog just
                    // closes.
                    getDialog().dismiss();
                }
                else
                {
                    // Also taken when no market was loaded at open, so the first choice always
                    // triggers a load; dismiss is requested before loadMarket is called.
                    getDialog().dismiss();

                    // Load the market
                    MINMainActivity.getSharedInstance().loadMarket(currentMarketDefinition.marketGUID);
                }
            }
        });

        // Done, return the View
        return view;
    }

    // -------------------------------------------------
    // -------------------------------------------------
    private void setButtonStatus()
    {
        final MINAppConfiguration currentAppConfig = MINAppConfiguration.getSharedInstance();

        // Install is enabled whenever a market is ticked. Uninstall follows the matching market's
        // installed flag, and it is left in its current state when no market object has that id.
        if (currentMarketDefinition != null)
        {
            installButton.setEnabled(true);

            if (currentMarketDefinition != null)
            {
                // Set enable/disable based on the market installed flag
                MINMarket currentMarket = currentAppConfig.currentAppInfo.getMarketWithGUID(currentMarketDefinition.marketGUID);
                if (currentMarket != null)
                {
                    if (currentMarket.marketIsInstalled)
                        uninstallButton.setEnabled(true);
                    else
                        uninstallButton.setEnabled(false);
                }
            }

            else
            {
                uninstallButton.setEnabled(false);
            }
        }

        else
        {
            installButton.setEnabled(false);
            uninstallButton.setEnabled(false);
        }
    }

    // -------------------------------------------------
    // Customize the look and feel of the views in the dialog
    // when the current market has visual elements
    // -------------------------------------------------
    private void initializeAllCustomizableViews()
    {
        // Styling is applied only when the app configuration holds visual elements; otherwise the
        // layout's own look stays.
        MINAppConfiguration currentAppConfig = MINAppConfiguration.getSharedInstance();

        // Set any custom look and feel for the views in the fragment
        if (currentAppConfig.currentMarketVisualElements != null)
        {
            MINMarketVisualElements.customizeTitleView(titleView);
            MINMarketVisualElements.customizeBottomButton(installButton);
            MINMarketVisualElements.customizeBottomButton(uninstallButton);
            MINMarketVisualElements.customizeBottomButtonBar(bottomButtonBar);
        }
    }

    // -------------------------------------------------
    // -------------------------------------------------
    private void expandAll(ExpandableListView expandableListView, ExpandableMarketsListAdapter expandableMarketsListAdapter)
    {
        {
            // Expands each group by index; the positions follow the adapter's category order.
            int count = expandableMarketsListAdapter.getGroupCount();
            for(int i = 0; i < count; i++)
            {
                expandableListView.expandGroup(i);
            }
        }
    }

    // -------------------------------------------------
    // The market definition for the cell has been clicked.  Make it the
    // current market definition and refresh the list and the buttons
    // -------------------------------------------------
    protected void setCurrentMarketDefinition(MINMarketDefinition marketDef)
    {
        // Compares references, so ticking the same definition object again causes no redraw, while
        // a different object with the same id still counts as a change.
        if (currentMarketDefinition != marketDef)
        {
            // Update the current market definition value
            currentMarketDefinition = marketDef;

            // Update the displayed data
            adapter.notifyDataSetChanged();

            // Runs after the field is updated, because both the redraw and the button states read
            // the new selection.
            this.setButtonStatus();
        }
    }

    // -------------------------------------------------
    // List adapter that is used to populate the list of
    // markets, grouped by category, that are available to the app.
    // -------------------------------------------------
    public class ExpandableMarketsListAdapter extends BaseExpandableListAdapter
    {
        /**
         * The app configuration's list itself, held by reference, is read on every adapter call.
         */
        private final ArrayList<MINMarketCategory> marketCategoriesArray;
        public LayoutInflater inflater;

        // Checkbox of the previously selected market
        public CheckBox prevMarketCheckBox;

        // -------------------------------------------------
        // Constructor
        // -------------------------------------------------
        public ExpandableMarketsListAdapter(LayoutInflater _inflater, ArrayList<MINMarketCategory> list)
        {
            super();

            marketCategoriesArray = list;
            inflater = _inflater;
        }

        public Object getChild(int groupPosition, int childPosition)
        {
            // Child rows are the category's definitions, in list order.
            return marketCategoriesArray.get(groupPosition).marketDefinitionsArray.get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition)
        {
            // Every id is 0 and hasStableIds returns false, so the list goes by position rather
            // than by id.
            return 0;
        }

        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            final MINMarketDefinition currentMarketDefinition = (MINMarketDefinition) getChild(groupPosition, childPosition);
            View cellView = convertView;

            //----------------------

            // 1) Reuse an existing view if we can
            if (cellView == null)
                cellView = inflater.inflate(R.layout.market_row_details, null);

            // 2) Initialize the views in the cellView
            TextView marketNameLabel = (TextView) cellView.findViewById(R.id.marketNameLabel);
            TextView marketDescriptionLabel = (TextView) cellView.findViewById(R.id.marketDescriptionLabel);
            TextView marketStatusLabel = (TextView) cellView.findViewById(R.id.marketStatusLabel);
            final CheckBox marketCheckBox = (CheckBox) cellView.findViewById(R.id.marketCheckBox);
            NetworkImageView marketImageView = (NetworkImageView) cellView.findViewById(R.id.marketImageView);

            // 3) Initialize the image associated with the selectable market
            MINAppConfiguration currentAppConfig = MINAppConfiguration.getSharedInstance();
            // Image URL is the server's app directory joined with the definition's image name,
            // loaded through VolleyStore's ImageLoader.
            String networkImageURLString = MINFileUtils.stringByAppendingPathComponent(MINPreferences.getSharedInstance().getCurrentAppDirOnServer(), currentMarketDefinition.marketImage);
            ImageLoader imageLoader = VolleyStore.getImageLoader();

            marketImageView.setImageUrl(networkImageURLString, imageLoader);
            marketNameLabel.setText(currentMarketDefinition.marketName);
            marketDescriptionLabel.setText(currentMarketDefinition.marketDescription);

            // 4a) Get the market status if installed it
            MINMarket currentMarket = currentAppConfig.currentAppInfo.getMarketWithGUID(currentMarketDefinition.marketGUID);

            // Shows the installed label only when a market object exists for this id and its flag
            // is set. In both other cases the label is cleared, so a recycled row does not keep an
            // old label.
            if (currentMarket != null)
            {
                if (currentMarket.marketIsInstalled)
                {
                    marketStatusLabel.setText(R.string.app_installed);
                }
                else
                {
                    marketStatusLabel.setText("");
                }
            }
            else
            {
                marketStatusLabel.setText("");
            }

            // 4b) Is this market definition the current selected one?
            if (MINMarketSelectionDialog.this.currentMarketDefinition != null && MINMarketSelectionDialog.this.currentMarketDefinition.marketModifier != null)
            {
                // The selection is matched on the directory modifier, ignoring case, not on the
                // id.
                if (currentMarketDefinition.marketModifier.equalsIgnoreCase(MINMarketSelectionDialog.this.currentMarketDefinition.marketModifier))
                {
                    marketCheckBox.setChecked(true);
                    // Remembers the row drawn as selected, so that the next tick can clear it
                    // directly.
                    prevMarketCheckBox = marketCheckBox;
                }
                else
                {
                    marketCheckBox.setChecked(false);
                }
            }

            // 5) Set a tag for each cell/object so we can use back in the click listener
            marketCheckBox.setTag(currentMarketDefinition);

            // 6) Set the click listener to update the selected market
            marketCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // A click toggles the box before this listener runs, so isChecked is the new
                    // state. Unticking does nothing and leaves the selection as it was.
                    boolean isChecked = marketCheckBox.isChecked();

                    if (isChecked)
                    {
                        // The definition comes from the tag set when this row was last drawn, so a
                        // recycled view reports the market it currently shows.
                        MINMarketDefinition marketDefTemp = (MINMarketDefinition) marketCheckBox.getTag();

                        // Make this the current market definition
                        setCurrentMarketDefinition(marketDefTemp);

                        // Uncheck the previously selected item, unless it is this one
                        if (prevMarketCheckBox != null && prevMarketCheckBox != marketCheckBox)
                        {
                            // The boxes are independent views rather than a radio group, so the
                            // old tick is cleared by hand.
                            prevMarketCheckBox.setChecked(false);
                        }
                    }
                }
            });

            // 7) Return the view
            return cellView;
        }

        public int getChildrenCount(int groupPosition)
        {
            // The counts come straight from the category list, so a category with no definitions
            // shows as an empty group.
            return marketCategoriesArray.get(groupPosition).marketDefinitionsArray.size();
        }

        public Object getGroup(int groupPosition)
        {
            return marketCategoriesArray.get(groupPosition);
        }

        public int getGroupCount()
        {
            return marketCategoriesArray.size();
        }

        public void onGroupCollapsed(int groupPosition)
        {
            super.onGroupCollapsed(groupPosition);
        }

        public void onGroupExpanded(int groupPosition)
        {
            super.onGroupExpanded(groupPosition);
        }

        public long getGroupId(int groupPosition)
        {
            return 0;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // The group row is cast to CheckedTextView, so the root of market_row_group must
                // be one; its checked state mirrors whether the group is open.
                convertView = inflater.inflate(R.layout.market_row_group, null);
            }

            final MINMarketCategory marketCategory = (MINMarketCategory) getGroup(groupPosition);
            ((CheckedTextView) convertView).setText(marketCategory.marketCategoryName);
            ((CheckedTextView) convertView).setChecked(isExpanded);
            return(convertView);
        }

        public boolean hasStableIds()
        {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Rows are not selectable, so a market is chosen only through each row's checkbox.
            return false;
        }
    }

}
