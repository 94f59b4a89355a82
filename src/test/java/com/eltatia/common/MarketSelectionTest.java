/*
 * Checks how the user picks a market. The first test starts an app with no default market, logs in
 * and uses the selection dialog: its install button starts disabled, Market Two is checked and
 * installed, and Market One's folder is never made. The second test reaches the first page, opens
 * the drawer so the account item is visible, and switches to Market Two through the account
 * dialog; Market One's assets stay on disk. Both tests end in assertMarketShown, which checks the
 * current market, its folder, the drawer's first row, the content frame and the start-up state
 * together.
 */
package com.eltatia.common;

import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.eltatia.mi_master.R;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 5: choosing a market when the app has no default one, and changing it from the account menu. */
public class MarketSelectionTest extends StartChainRun {

    @Test
    public void appWithoutDefaultMarketLetsTheUserChooseOne() throws Exception {
        // Written before launch() so the start runs for sample_app_two; commit() writes at once,
        // where apply() would write in the background.
        preferences().edit().putString("AppID", "sample_app_two").commit();
        launch();
        logIn(R.string.enter_username_and_password, "demo", "demo123");
        MINMarketSelectionDialog markets = shown(MINMarketSelectionDialog.class);
        // The install button starts disabled because no market is checked yet.
        assertFalse(markets.getView().findViewById(R.id.installMarketButton).isEnabled());

        // No click here: inRow throws an AssertionError when no row shows the text, so this line
        // only proves Market One is listed.
        inRow(markets, "Market One", R.id.marketCheckBox);
        inRow(markets, "Market Two", R.id.marketCheckBox).performClick();
        markets.getView().findViewById(R.id.installMarketButton).performClick();
        runUntilFirstPage();
        assertMarketShown("market_two", "m2_grid");
        // Only the checked market is installed, so Market One gets no folder.
        assertFalse(new File(activity.getFilesDir(), "com.eltatia/sample_app_two/market_one").exists());
    }

    @Test
    public void marketIsChangedFromTheAccountMenu() throws Exception {
        launchToFirstPage();
        // The account item shows while the drawer is open (as the user's swipe leaves it; Robolectric runs no slide).
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false);
        // The item is polled rather than read at once, because it only becomes visible after the
        // drawer has opened.
        runUntil("account menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MenuItem item = accountMenuItem();
                return item != null && item.isVisible();
            }
        });
        // The item is passed straight to the activity, as if it had been tapped.
        activity.onOptionsItemSelected(accountMenuItem());
        shown(MINAccountInfoDialogFragment.class).getView().findViewById(R.id.button_change_market).performClick();

        MINMarketSelectionDialog markets = shown(MINMarketSelectionDialog.class);
        inRow(markets, "Market Two", R.id.marketCheckBox).performClick();
        markets.getView().findViewById(R.id.installMarketButton).performClick();
        // The switch does not finish on the click, so the test waits for the fragment tagged
        // m2_grid before checking.
        runUntil("market two shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("m2_grid") != null;
            }
        });
        assertMarketShown("market_two", "m2_grid");
        // Unlike the first test, the earlier market's assets stay on disk after the switch.
        assertTrue(new File(activity.getFilesDir(), "com.eltatia/sample_app/market_one/marketAssets").isDirectory());
    }

    private MenuItem accountMenuItem() {
        // findItem returns null until the menu holds the item, and the polling callable above
        // relies on that.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.menu_account_info);
    }

    /** The market is current, installed in its folder, and its first page heads the drawer and shows. */
    private void assertMarketShown(String marketGUID, String firstPageGUID) {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        assertEquals(marketGUID, appConfig.currentMarket.marketDefinition.marketGUID);
        // Checks the folder named after the market's GUID under the app's directory, for example
        // market_two/marketAssets.
        assertTrue(new File(appConfig.appDirectoryOnDevice, marketGUID + "/marketAssets").isDirectory());
        // Drawer row 0 must be the page definition whose GUID is the expected first page.
        assertEquals(firstPageGUID, ((MINPageDefinition) activity.mDrawerList.getAdapter().getItem(0)).pageGUID);
        assertEquals(firstPageGUID, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
        assertEquals(MINPreferences.InitializationState.STATE_INITIALIZATION_COMPLETE,
                MINPreferences.getSharedInstance().getInitializationState());
    }
}
