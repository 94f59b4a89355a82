/*
 * Shows the account menu dialog. Each button dismisses this dialog and then opens another dialog
 * or screen, or calls an action on the shared MINMainActivity instance. Buttons whose action does
 * not apply to the current app configuration are hidden when the view is built: profile when no
 * globals are viewable, market change when there is exactly one market, logout when no
 * authentication is required, and app change when no app group ID is set.
 */
package com.eltatia.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.eltatia.mi_master.R;
import com.urbanairship.InboxActivity;

public class MINAccountInfoDialogFragment extends DialogFragment {
	private final String TAG = this.getClass().getSimpleName();
    /**
     * Request code for the preferences screen. Because it is started through getActivity(), the
     * result goes to the hosting activity rather than this fragment.
     */
    public static final int SHOW_PREFERENCES = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.what_would_you_like_to_do);
        View myView = inflater.inflate(R.layout.dialog_account_info, container, false);

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        Button viewProfile = (Button)myView.findViewById(R.id.button_view_profile);
        // Opens the global fields dialog retained across configuration changes and made
        // non-cancelable, then sets the shared bGlobalsBeingViewed flag.
        viewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                FragmentManager fm = MINMainActivity.getSharedInstance().getSupportFragmentManager();
                MINGlobalFieldsActivity globalFields = new MINGlobalFieldsActivity();
                globalFields.mainActivity = MINMainActivity.getSharedInstance();
                globalFields.setRetainInstance(true);
                globalFields.show(fm, "Global Fields Fragment");
                // Set after show, so the shown dialog can only be closed through its own controls,
                // not by back or an outside tap.
                globalFields.setCancelable(false);
                MINAppConfiguration.getSharedInstance().bGlobalsBeingViewed = true;
            }
        });
        if (appConfig.currentAppInfo.numberOfViewableGlobals() == 0)
            viewProfile.setVisibility(View.GONE);


        Button changeMarket = (Button)myView.findViewById(R.id.button_change_market);
        changeMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                FragmentManager fm = MINMainActivity.getSharedInstance().getSupportFragmentManager();
                MINMarketSelectionDialog marketSelectionDialog = new MINMarketSelectionDialog();
                marketSelectionDialog.setRetainInstance(true);
                marketSelectionDialog.show(fm, "Markets Activity");
                marketSelectionDialog.setCancelable(false);
            }
        });

        // Hidden only for exactly one market; zero or several markets leave the button visible.
        if (appConfig.currentAppInfo.numberOfMarkets() == 1)
            changeMarket.setVisibility(View.GONE);

        Button inboxButton = (Button) myView.findViewById(R.id.button_view_inbox);
        inboxButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                final Intent intent = new Intent(MINMainActivity.getSharedInstance(), InboxActivity.class);
                // Reuses an existing InboxActivity in the task, clearing activities above it,
                // instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        Button preferences = (Button)myView.findViewById(R.id.button_preferences);
        preferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MINMainActivity mainActivity = MINMainActivity.getSharedInstance();
                // The current preferences are cached and the left drawer closed before the
                // preferences screen is launched.
                mainActivity.preferencesCache.cacheCurrentPreferences();
                mainActivity.mDrawerLayout.closeDrawer(Gravity.LEFT);
                Intent i = new Intent(MINMainActivity.getSharedInstance(), FragmentPreferences.class);
                getActivity().startActivityForResult(i,SHOW_PREFERENCES);
            }
        });

        Button info = (Button)myView.findViewById(R.id.button_info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                FragmentManager fm = MINMainActivity.getSharedInstance().getSupportFragmentManager();
                MINAppInfoActivity appInfo = new MINAppInfoActivity();
                appInfo.setRetainInstance(true);
                appInfo.show(fm, "App Info Fragment");
                appInfo.setCancelable(false);

            }
        });

        Button logout = (Button)myView.findViewById(R.id.button_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MINMainActivity.getSharedInstance().logout();
            }
        });
        // Compared against this exact string; any other auth type keeps logout visible.
        if (appConfig.currentAppInfo.userAuthType.equals("UserAuthNoAuthenticationRequired"))
            logout.setVisibility(View.GONE);

        Button changeApp = (Button)myView.findViewById(R.id.button_change_app);
        changeApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MINMainActivity.getSharedInstance().changeApp();
            }
        });
        // A null or blank app group ID hides the app change option.
        if (StringUtils.isNullOrBlank((MINPreferences.getSharedInstance().getSettings_appGroupID())))
            changeApp.setVisibility(View.GONE);

        Button cancel = (Button)myView.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        return myView;
    }


}
