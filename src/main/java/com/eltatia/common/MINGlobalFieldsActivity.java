package com.eltatia.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eltatia.mi_master.R;

import java.util.ArrayList;

/**
 * Shows every non-hidden global field, grouped by category, for editing. Edits go straight into
 * the shared globalValuesDictionary. OK checks the required fields and then saves and closes.
 */
public class MINGlobalFieldsActivity extends DialogFragment
{
    private final String TAG = this.getClass().getSimpleName();
    public MINMainActivity mainActivity = null;
    private MINAppConfiguration appConfig;
    private boolean bGlobalsChanged;
    private ExpandableListView listView;
    private ExpandableGlobalCategoryListAdapter adapter;
    private boolean mSaveResults = false;
    /**
     * Copies of the categories that hold only visible fields. Categories left with no visible
     * field are not added. The adapter and the required-field check both read only this list, so
     * hidden fields are never validated.
     */
    private ArrayList<MINGlobalCategory> modifiedGlobalCategoryArray = new ArrayList<MINGlobalCategory>();

    private GetUserInfo asyncGetUserInfoTask = null;

    private ValidateAuthentication asyncAuthenticationTask = null;

    private ProgressDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View view = inflater.inflate(R.layout.fragment_global_fields, container);

        this.getDialog().setTitle(this.getString(R.string.userDefinedFieldSettingsTitle));

        // Display the values for all of the defined global fields in the appConfig currentAppInfo
        this.appConfig = MINAppConfiguration.getSharedInstance();

        for (MINGlobalCategory category : appConfig.currentAppInfo.globalCategoriesArray)
        {
            // Instantiate a new category using the same name data as the
            // main array structure
            MINGlobalCategory newGlobalCategory = new MINGlobalCategory();
            newGlobalCategory.globalCategoryName = category.globalCategoryName;
            newGlobalCategory.globalCategoryName_LocalizeKey = category.globalCategoryName_LocalizeKey;

            // Add any non-hidden global fields to this new category object
            for (MINGlobal global : category.globalFieldArray)
            {
                if (!global.globalIsHidden)
                {
                    // The values are not kept in these MINGlobal objects. They live in
                    // globalValuesDictionary, keyed by globalGUID.
                    MINGlobal newGlobal = new MINGlobal(global);
                    newGlobalCategory.globalFieldArray.add(newGlobal);
                }
            }

            // Add the new category (with visible fields only) to the private array,
            // skipping categories without any visible fields
            if (newGlobalCategory.globalFieldArray.size() > 0)
                this.modifiedGlobalCategoryArray.add(newGlobalCategory);
        }


        listView = (ExpandableListView) view.findViewById(R.id.listView);
        adapter = new ExpandableGlobalCategoryListAdapter(inflater, modifiedGlobalCategoryArray);
        listView.setAdapter(adapter);

        // Expand the entire list
        this.expandAll(listView, adapter);

        // Set up OK button click handler
        view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSaveResults = true;
                // Make sure each of the required fields contains a value
                if (!allRequiredGlobalsHaveValues())
                {
                    notifyUserThatRequiredFieldsAreEmpty();
                }
                // Required fields have values
                // Globals changed and must be saved
                else if (bGlobalsChanged)
                {
                    // Display a modal progress dialog
                    final ProgressDialog progressDialog = new ProgressDialog(MINMainActivity.getSharedInstance());
                    progressDialog.setTitle(MINGlobalFieldsActivity.this.getString(R.string
                            .saving_application_information));
                    // Not cancelable, so the user cannot leave while values are being written or
                    // requests are running.
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();


                    // Check to see if we have any REST requests that need to be sent
                    // back to the server
                    if (appConfig.currentAppInfo.restRequestArray.isEmpty())
                    {
                        appConfig.writeGlobalValuesToDevice();

                        // Dismiss the progress dialog
                        if (progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }

                        exitActivity();
                    }
                    // There are REST requests that need to be saved. Send those to the server.
                    else
                    {
                        appConfig.executeRESTRequestsOnEvent(MINRESTRequest.RequestRunTimeEvent
                                .RUN_REQUEST_ON_GLOBALS_CHANGE, new AsyncRESTRequestArrayRunResults()
                        {
                            // The success flag is not consulted. Values are written and the dialog
                            // closes whether or not the requests succeeded.
                            @Override
                            public void allRequestsFinished(ArrayList<MINRESTRequest>
                                                                    requestRunArray, boolean success)
                            {
                                // Write the global values out to the device's file system.
                                appConfig.writeGlobalValuesToDevice();

                                // Dismiss the progress dialog
                                if (progressDialog.isShowing())
                                {
                                    progressDialog.dismiss();
                                }

                                exitActivity();

                            }
                        });
                    }


                }
                // No globals changed. Simply dismiss the dialog and go back to main
                else
                    exitActivity();

            }


        });

        return view;

    }

    /**
     * Clears the viewing flag before the main view is rebuilt, so the rebuild sees the globals as
     * no longer shown. The dialog is dismissed last.
     */
    private void exitActivity()
    {
        // Set the boolean value so the parent activity knows that
        // we are no longer viewing the globals
        MINAppConfiguration.getSharedInstance().bGlobalsBeingViewed = false;

        // Reinitialize the main activity
        if (this.mainActivity != null)
        {
            this.mainActivity.reinitializeView();
        }

        // Exit the activity
        this.getDialog().dismiss();
    }

    /**
     * Returns false at the first visible required field whose dictionary value is null or blank. A
     * value of "   " counts as missing. A field with no dictionary entry at all also fails.
     */
    public boolean allRequiredGlobalsHaveValues()
    {
        for (MINGlobalCategory category : modifiedGlobalCategoryArray)
        {
            for (MINGlobal global : category.globalFieldArray)
            {
                // Make sure the current global is flagged as being required
                if (global.globalIsRequired)
                {
                    // Check the current global to ensure there
                    // is a value present in the global value dictionary
                    String value = MINAppConfiguration.getSharedInstance()
                            .globalValuesDictionary.get(global.globalGUID);

                    if (StringUtils.isNullOrBlank(value))
                    {
                        return false;
                    }
                }
            }
        }

        // Everything passed. All required fields have values.
        return true;
    }

    private void notifyUserThatRequiredFieldsAreEmpty()
    {
        // Show missing fields alert
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
        builder.setTitle(this.getString(R.string.userDefinedFields_MissingFieldsTitle));
        builder.setMessage(this.getString(R.string
                .userDefinedFields_MissingFieldsDescription));
        builder.setPositiveButton(this.getString(R.string.ok), null);
        AlertDialog customDialog = builder.show();

        // Set the alert description to be centered in the dialog
        TextView messageView = (TextView) customDialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);

        customDialog.show();
    }

    // Expands all of the rows in the lists
    private void expandAll(ExpandableListView expandableList, ExpandableGlobalCategoryListAdapter expandableGlobalCategoryListAdapter)
    {
        //get the number of parent(group) items of ExpandableListView
        int countParent = expandableGlobalCategoryListAdapter.getGroupCount();
        //iterate through all parent items and expand all it
        for (int i = 0; i < countParent; i++)
        {
            // Every group is expanded so all fields are visible without tapping a category.
            expandableList.expandGroup(i);

        }
    }

    /**
     * Reads the list passed in directly, so the list must not change while the adapter is
     * attached.
     */
    public class ExpandableGlobalCategoryListAdapter extends BaseExpandableListAdapter
    {
        public LayoutInflater inflater;
        private final ArrayList<MINGlobalCategory> globalCategoryArray;

        public ExpandableGlobalCategoryListAdapter(LayoutInflater _inflater, ArrayList<MINGlobalCategory> _globalCategoryArray)
        {
            this.globalCategoryArray = _globalCategoryArray;
            this.inflater = _inflater;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return globalCategoryArray.get(groupPosition).globalFieldArray.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Every child id is 0. hasStableIds returns false, so the list does not rely on ids.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            MINGlobal global = (MINGlobal) getChild(groupPosition, childPosition);


            // Rows are recycled. Everything below is therefore reset on each call: the tag, the
            // listener, visibility, input type and text. Otherwise a reused row would show another
            // field's state.
            if (convertView == null)
            {
                convertView = this.inflater.inflate(R.layout.user_defined_field_row_details, null);
            }

            final TextView fieldNameLabel = (TextView) convertView.findViewById(R.id.fieldNameLabel);
            TextView fieldDescriptionLabel = (TextView) convertView.findViewById(R.id.fieldDescriptionLabel);
            TextView fieldRequiredLabel = (TextView) convertView.findViewById(R.id.fieldRequiredLabel);
            final TextView fieldValue = (TextView) convertView.findViewById(R.id.fieldValue);
            final Button editButton = (Button) convertView.findViewById(R.id.editButton);
            // The tag ties the button to the global currently bound to this row. A recycled row
            // gets a new tag when it is rebound.
            editButton.setTag(global);
            editButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the tag at click time rather than the global captured when the row was
                    // first built.
                    final MINGlobal global = (MINGlobal) editButton.getTag();

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(global.globalDisplayName);
                    final EditText input = new EditText(getActivity());
                    String value = MINAppConfiguration.getSharedInstance().globalValuesDictionary.get(global.globalGUID);

                    input.setText(value);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    alert.setView(input);
                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // The value is trimmed before it is stored. Clearing the box stores
                            // "", which the required-field check then treats as missing.
                            String value = String.valueOf(input.getText());
                            value = value.trim();

                            // A password's value stays out of the log.
                            Log.d(TAG, "New value: " + (global.globalType.equalsIgnoreCase("TYPE_PASSWORD") ? "(hidden)" : value));

                            // Write the value to the config globalValues dictionary
                            MINAppConfiguration.getSharedInstance().globalValuesDictionary.put(global.globalGUID, value);

                            // Write the value to the view
                            fieldValue.setText(value);

                            // Flag the fact that globals are changed.
                            // This will get checked before leaving the activity
                            bGlobalsChanged = true;

                        }
                    });

                    alert.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Canceled.
                        }
                    });
                    alert.show();
                }
            });

            fieldNameLabel.setText(global.globalDisplayName);
            fieldDescriptionLabel.setText(global.globalDescription);
            if (global.globalIsRequired)
                fieldRequiredLabel.setVisibility(View.VISIBLE);
            else

                fieldRequiredLabel.setVisibility(View.GONE);

            // globalType must be non-null, and it is compared case-insensitively. TYPE_CLASS_TEXT
            // (1) + TYPE_TEXT_VARIATION_PASSWORD (128) = 129. These flag bits do not overlap, so
            // the sum equals a bitwise OR.
            if (global.globalType.equalsIgnoreCase("TYPE_PASSWORD"))
            {
                fieldValue.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else
                fieldValue.setInputType(InputType.TYPE_CLASS_TEXT);


            String value = MINAppConfiguration.getSharedInstance().globalValuesDictionary.get(global.globalGUID);

            fieldValue.setText(value);


            return convertView;

        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return globalCategoryArray.get(groupPosition).globalFieldArray.size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return globalCategoryArray.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return globalCategoryArray.size();
        }


        @Override
        public void onGroupCollapsed(int groupPosition)
        {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition)
        {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = this.inflater.inflate(R.layout.user_defined_field_row_group, null);
            }
            MINGlobalCategory category = (MINGlobalCategory) getGroup(groupPosition);

            ((CheckedTextView) convertView).setText(category.globalCategoryName);
            ((CheckedTextView) convertView).setChecked(isExpanded);

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

    }

}
