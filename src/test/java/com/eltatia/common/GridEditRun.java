package com.eltatia.common;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.DragEvent;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eltatia.mi_master.R;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The grid editing tests' part of the harness: the grid page with its server check timer stopped (GridUpdateTest
 * runs the check), on a screen tall enough to show all of it, its cells and headers, the page file saved on the
 * device, and a mail app to share to.
 */
@Config(qualifiers = "h1600dp")
public abstract class GridEditRun extends GridRun {

    protected MINPageTypeGridFragment grid;

    /** Stops the grid page's server check timer as soon as the page's view, and with it the timer, is made. */
    @Override
    protected MINMainActivity launch() {
        super.launch();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle savedInstanceState) {
                if (fragment instanceof MINPageTypeGridFragment)
                    ((MINPageTypeGridFragment) fragment).checkForItemUpdatesTimer.cancel();
            }
        }, false);
        return activity;
    }

    protected void openGrid() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Send";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"), mail);
        launchToFirstPage();
        grid = MINPageTypeGridFragment.getSharedInstance();
    }

    /** The cell of the item, scrolled into sight. */
    protected View cell(String guid) {
        return childAt(scrollTo(positionOf(guid)));
    }

    protected boolean shows(String guid) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int p = 0; p < gridView().getCount(); p++) {
            Object item = gridView().getItemAtPosition(p);
            if (item instanceof MINAlbumItem && ((MINAlbumItem) item).itemGUID.equals(guid))
                return true;
        }
        return false;
    }

    /** The header of the album (the grid keeps it as the tag of the header's place holder), scrolled into sight. */
    protected View header(String albumName) {
        for (int p = 0; p < gridView().getCount(); p++) {
            if (gridView().getItemIdAtPosition(p) == -1) {
                View header = (View) ((ViewGroup) childAt(scrollTo(p))).getChildAt(0).getTag();
                if (albumName.equalsIgnoreCase(((TextView) header.findViewById(R.id.textViewAlbum)).getText().toString()))
                    return header;
            }
        }
        throw new AssertionError("no header for " + albumName);
    }

    /** The page file as saved on the device. */
    protected static MINVolume savedPage() throws JSONException {
        return new MINVolume(new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, "grid.json"));
    }

    protected static List<String> itemGUIDs(MINAlbum album) {
        List<String> guids = new ArrayList<String>();
        for (MINAlbumItem item : album.albumItemsArray)
            guids.add(item.itemGUID);
        return guids;
    }

    /** Opens the item's details from its options button, types the new values and saves them. */
    protected void editDetails(String guid, String name, String description, String url) throws Exception {
        cell(guid).findViewById(R.id.optionButton).performClick();
        grid.mActionMode.getMenu().performIdentifierAction(R.id.MenuItemEdit, 0);
        runUntil("details dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("AlbumItemDetailsFragment") != null;
            }
        });
        View details = activity.getSupportFragmentManager().findFragmentByTag("AlbumItemDetailsFragment").getView();
        ((EditText) details.findViewById(R.id.itemName)).setText(name);
        ((EditText) details.findViewById(R.id.itemDescription)).setText(description);
        ((EditText) details.findViewById(R.id.itemURL)).setText(url);
        details.findViewById(R.id.saveButton).performClick();
    }

    /** Long-presses the item (which starts a drag of its cell's state) and drops it on the target's cell. */
    protected void drag(String guid, String targetGUID) {
        View source = cell(guid);
        Object dragged = source.getTag(R.string.GridState);
        gridView().getOnItemLongClickListener().onItemLongClick(gridView(), source, gridView().getPositionForView(source), 0);
        View target = ((ViewGroup) cell(targetGUID)).getChildAt(0);
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(dragged).build());
        target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(dragged).build());
    }

    /** Picks the mail app in the menu's share item, as the user does; returns what the mail app is sent. */
    protected Intent shareThrough(Menu menu) {
        menu.performIdentifierAction(R.id.MenuItemShare, 0);
        SubMenu targets = menu.findItem(R.id.MenuItemShare).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
