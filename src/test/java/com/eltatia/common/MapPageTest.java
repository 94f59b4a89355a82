/*
 * Tests the map page type on the sample market's Places page and on the map item of its grid page.
 * Each test launches to the first page and switches pages through the activity. It then waits
 * until the sorted marker titles equal the expected config, page and place markers, and checks the
 * camera, map type, dialogs, toasts and started activities. Tapping a marker opens an alert whose
 * negative button views the linked album item. The helpers poll with runUntil and idle the main
 * looper so that posted work runs before assertions.
 */
package com.eltatia.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eltatia.mi_master.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mupdf.MuPDFActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample market's "Places" map page (page 5) and the "Showroom" map item of its "Library" grid page, against
 * the replacement server's places and address tables. The map requests go to google_maps_base_url, which names
 * the default port.
 */
public class MapPageTest extends AppRun {

    /**
     * The index of the Places page among the market's pages, as passed to onItemSelected.
     */
    private static final int PLACES_PAGE = 5;
    /**
     * Markers drawn from the page's config and its own entries. Every Places page state shows
     * them, and place search results are added to them.
     */
    private static final String[] CONFIG_AND_PAGE_MARKERS = { "Sample office", "Sample warehouse", "Showroom", "Guide desk" };
    // Places within the page's 1000 m of the types cafe, bank, pharmacy, lodging: three on the first page, two on the second
    private static final String[] DEFAULT_PLACES = { "2 West 34th Street", "320 Fifth Avenue", "5 East 33rd Street",
            "10 West 35th Street", "401 Seventh Avenue" };

    @Override
    protected int serverPort() {
        // Replaces the harness's port so that the map requests reach this server.
        return ContentServer.DEFAULT_PORT;
    }

    @Test
    public void mapPageCentresOnItsConfigWithConfigPageAndPlacesMarkers() throws Exception {
        launchToFirstPage();
        GoogleMap map = openPlacesPage();

        // The camera centre, zoom 15 and normal type all come from the page's config.
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);
        assertEquals(40.7484, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-73.9857, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // The addresses without coordinates are placed where the server's geocoding puts them
        assertAt(marker(map, "Sample warehouse"), 40.7069, -74.0113);
        assertAt(marker(map, "Showroom"), 40.7033, -73.9903);
        assertAt(marker(map, "Guide desk"), 40.7516, -73.9755);
    }

    @Test
    public void placesDialogSearchesTheChosenTypesAndRemoveAllClearsThem() throws Exception {
        launchToFirstPage();
        GoogleMap map = openPlacesPage();
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);

        AlertDialog places = openPlacesDialog(null);
        // The dialog opens with the page's default place types ticked. Its neutral button clears
        // every tick but leaves the dialog open.
        assertEquals(Arrays.asList(1, 2, 5, 7), checkedItems(places));
        places.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(places.isShowing());
        assertEquals(Collections.emptyList(), checkedItems(places));
        // Each item click toggles that row's tick. Positions index the dialog's list of place
        // types.
        for (int type : new int[] { 0, 1, 2, 8 }) // ATM, Bank, Cafe, Restaurant
            places.getListView().performItemClick(null, type, type);
        // OK searches the chosen types. The old place markers must go, and the new results must
        // appear, including one found only on the second result page.
        places.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Four matches: the fourth comes from the second page
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS,
                new String[] { "2 West 34th Street", "320 Fifth Avenue", "401 Seventh Avenue", "150 West 36th Street" });

        // The dialog shows the types now searched; Remove All and OK leave the config and page markers only
        places = openPlacesDialog(places);
        // The reopened dialog ticks the types searched last, not the page's defaults.
        assertEquals(Arrays.asList(0, 1, 2, 8), checkedItems(places));
        places.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Clearing every type and confirming leaves no place markers.
        places.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, new String[0]);
    }

    @Test
    public void mapTypeDialogChangesTheMapTypeAndReloadRedrawsTheMarkers() throws Exception {
        launchToFirstPage();
        GoogleMap map = openPlacesPage();
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);

        shadowOf(activity).clickMenuItem(R.id.mapmenu_mapType);
        AlertDialog mapTypes = dialogTitled(R.string.select_map_type, null);
        // Row 0 is checked while the map is normal. Choosing row 1 and confirming switches the map
        // to satellite.
        assertEquals(0, mapTypes.getListView().getCheckedItemPosition());
        mapTypes.getListView().performItemClick(null, 1, 1);
        click(mapTypes, AlertDialog.BUTTON_POSITIVE);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);

        // Reload reads the page's config again and draws every marker anew
        Marker before = marker(map, "Sample office");
        // Reload builds new Marker objects, so the old instance is no longer in the list. The map
        // type also returns to the config's normal type despite the satellite choice.
        shadowOf(activity).clickMenuItem(R.id.mapmenu_reloadMap);
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);
        assertFalse(map.getMarkers().contains(before));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void offlineTheMenusOnlyWarnAndTheMarkersStay() throws Exception {
        launchToFirstPage();
        GoogleMap map = openPlacesPage();
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);
        // The markers, the last dialog and the toast count are captured before connectivity is
        // removed, to show that only toasts change offline.
        List<Marker> markers = map.getMarkers();
        Dialog before = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        // A null active network makes the device report no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.mapmenu_places);
        assertEquals(activity.getString(R.string.network_unreachable), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.mapmenu_reloadMap);
        // Across the places menu, the reload menu and this marker tap, exactly two toasts appear,
        // the marker list is unchanged and no new dialog opens.
        assertTrue(map.clickMarker(marker(map, "Guide desk")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(markers, map.getMarkers());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void markerOfAnAlbumItemShowsItsDialogAndViewOpensTheItem() throws Exception {
        launchToFirstPage();
        // The Guide PDF is not downloaded yet: View asks to download it first
        GoogleMap map = openPlacesPage();
        // The page fragment is kept to check that returning to the page reuses the same fragment.
        Fragment placesPage = content();
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);
        AlertDialog guide = tapMarker(map, "Guide desk");
        // The message is the linked item's name, a newline, and then the marker's address.
        assertEquals("Guide\n405 Lexington Avenue, New York, NY 10174, USA", String.valueOf(shadowOf(guide).getMessage()));
        // The negative button views the item. Because the file is not on the device yet, a prompt
        // to download it first appears instead.
        click(guide, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog downloadFirst = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.download_file_first), String.valueOf(shadowOf(downloadFirst).getMessage()));

        // Downloaded from the grid page, View opens it in the PDF viewer; back on the page, its new map numbers
        // the markers from the start again
        activity.onItemSelected(0, 0);
        // Page 0 is the grid page that holds the PDF item. Tapping the item starts its download,
        // which is awaited through the item's downloaded flag.
        tapGridItem("m1_pdf");
        final MINAlbumItem pdf = MINAppConfiguration.getSharedInstance().findAlbumItemByGUID("m1_pdf");
        runUntil("Guide downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pdf.itemDownloadedFileSuccessfully;
            }
        });
        map = openPlacesPage();
        assertSame(placesPage, content());
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);
        // Each marker's dialog contains its title, except the album item's marker, whose dialog
        // leads with the item's name.
        for (Marker marker : map.getMarkers()) {
            AlertDialog dialog = tapMarker(map, marker.getTitle());
            String message = String.valueOf(shadowOf(dialog).getMessage());
            assertTrue(message, message.contains(marker.getTitle().equals("Guide desk") ? "Guide\n" : marker.getTitle()));
            dialog.dismiss();
        }
        click(tapMarker(map, "Guide desk"), AlertDialog.BUTTON_NEGATIVE);
        // With the file on the device, View starts the PDF viewer on a file URI that ends in the
        // PDF's name.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getData().getPath().endsWith("/guide.pdf"));
    }

    @Test
    public void mapItemOfTheGridOpensAMapOfItsOwnPointsWithAnUpArrow() throws Exception {
        launchToFirstPage();
        // A map item on a grid page replaces the content with a mapping fragment for that item
        // alone.
        tapGridItem("m1_showroom");
        runUntil("map of the item", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content() instanceof MINPageTypeMappingFragment && content().isResumed();
            }
        });
        GoogleMap map = mapOf(content());

        // Its own point, geocoded, and the ATM within its 2500 m; no other page's points
        runUntilMarkers(map, new String[] { "Showroom" }, new String[] { "12 Wall Street" });
        // Only the item's geocoded point and one place result appear. The zoom of 16 and the
        // hybrid type come from the item. The drawer indicator is turned off in favour of an up
        // arrow.
        assertEquals(40.7033, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals("Showroom", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertFalse(activity.mDrawerToggle.isDrawerIndicatorEnabled());

        // Home acts as up here: it returns to the grid page and turns the drawer indicator back
        // on.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        runUntil("back on the grid page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content() instanceof MINPageTypeGridFragment;
            }
        });
        assertTrue(activity.mDrawerToggle.isDrawerIndicatorEnabled());
    }

    @Test
    public void myLocationButtonBeforeAnyFixKeepsThePagesCentre() throws Exception {
        launchToFirstPage();
        GoogleMap map = openPlacesPage();
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);

        // The map hands the tap on its my-location button to the page (the stand-in draws no button)
        assertFalse(((MINPageTypeMappingFragment) content()).onMyLocationButtonClick());
        runUntilMarkers(map, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);
        // Returning false leaves the button's default behaviour to the map. With no location fix
        // yet, the camera stays on the page's configured centre.
        assertEquals(40.7484, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-73.9857, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void viewOnTheMarkerOfAnItemTheMarketNoLongerHasDoesNothing() throws Exception {
        // The page's config links its office to an item that is gone from the market
        Path map = servedCopy().resolve("apps/sample/market_one.zip.d/market_one/map.json");
        // The served copy of the map config is edited so that the office entry links to a GUID the
        // market lacks. The server is then restarted on that copy so the change is served.
        Files.write(map, new String(Files.readAllBytes(map), StandardCharsets.UTF_8).replace("\"name\": \"Sample office\",",
                "\"name\": \"Sample office\", \"album_item_guid\": \"m1_removed\",").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = ContentServer.start(ContentServer.DEFAULT_PORT, served);
        launchToFirstPage();
        GoogleMap googleMap = openPlacesPage();
        runUntilMarkers(googleMap, CONFIG_AND_PAGE_MARKERS, DEFAULT_PLACES);

        AlertDialog office = tapMarker(googleMap, "Sample office");
        // No item is found, so the name part is empty and the message starts with the newline.
        // View then does nothing: no new dialog appears and no activity starts.
        assertEquals("\n350 Fifth Avenue, New York, NY 10118, USA", String.valueOf(shadowOf(office).getMessage()));
        click(office, AlertDialog.BUTTON_NEGATIVE);
        assertSame(office, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Switches to the Places page as the drawer does. */
    private GoogleMap openPlacesPage() throws Exception {
        // The second argument is the page index. The page is then found by its fragment tag once
        // it has resumed.
        activity.onItemSelected(0, PLACES_PAGE);
        runUntil("Places page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = activity.getSupportFragmentManager().findFragmentByTag("m1_map");
                return page != null && page.isResumed();
            }
        });
        return mapOf(activity.getSupportFragmentManager().findFragmentByTag("m1_map"));
    }

    private static GoogleMap mapOf(Fragment page) {
        // The map lives in a child fragment of the page, found by its layout ID.
        return ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the map shows exactly these markers (by title). */
    private void runUntilMarkers(final GoogleMap map, String[] results, String[] places) throws Exception {
        // Titles from both arrays are sorted so they compare equal to the sorted titles on the
        // map, whatever order the markers were drawn in.
        final List<String> expected = new ArrayList<String>(Arrays.asList(results));
        expected.addAll(Arrays.asList(places));
        Collections.sort(expected);
        runUntil("markers " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles(map).equals(expected);
            }
        });
        // Settled: no further redraw changes them
        Thread.sleep(500);
        // The half-second pause and the final idle catch a later redraw that would change the
        // markers after they first matched, such as results from a slower second place page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, titles(map));
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers())
            titles.add(marker.getTitle());
        Collections.sort(titles);
        return titles;
    }

    /**
     * Returns the first marker with this title. If none has it, the test fails and the message
     * names the title.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle()))
                return marker;
        throw new AssertionError("no marker " + title);
    }

    private static void assertAt(Marker marker, double lat, double lng) {
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lng, marker.getPosition().longitude, 1e-9);
    }

    private AlertDialog tapMarker(GoogleMap map, String title) {
        // Requires a new dialog that is showing, so a dialog left over from an earlier tap is
        // never returned.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(map.clickMarker(marker(map, title)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        return dialog;
    }

    /** Dialog buttons hand their clicks to the dialog's handler. */
    private static void click(AlertDialog dialog, int button) {
        // Idling afterwards runs whatever the dialog's handler posted to the main looper.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openPlacesDialog(AlertDialog previous) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.mapmenu_places);
        // Passing the previous places dialog makes dialogTitled look for a dialog other than that
        // one.
        return dialogTitled(R.string.select_places, previous);
    }

    /** The ticked rows; each row is bound first, as scrolling through the list would. */
    private static List<Integer> checkedItems(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<Integer> checked = new ArrayList<Integer>();
        // Fetching each row's view binds it first. A row then counts only if the list marks it
        // checked.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getView(i, null, list) != null && list.isItemChecked(i))
                checked.add(i);
        return checked;
    }

    /** Taps the item with this GUID on the grid page shown. */
    private void tapGridItem(String itemGUID) throws Exception {
        // Waits until the grid fragment has resumed so that its view exists.
        runUntil("grid page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content() instanceof MINPageTypeGridFragment && content().isResumed();
            }
        });
        GridView grid = (GridView) content().getView().findViewById(R.id.linearLayoutGridView);
        ListAdapter items = grid.getAdapter();
        // Scans the adapter for an album item with this GUID and skips entries of other kinds. If
        // no item has the GUID, the test fails.
        for (int position = 0; position < items.getCount(); position++) {
            Object item = items.getItem(position);
            if (item instanceof MINAlbumItem && ((MINAlbumItem) item).itemGUID.equals(itemGUID)) {
                // performItemClick goes through the grid's item click listener, as a tap on the
                // cell would.
                grid.performItemClick(null, position, items.getItemId(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no grid item " + itemGUID);
    }
}
