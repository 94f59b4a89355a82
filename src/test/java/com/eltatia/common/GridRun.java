package com.eltatia.common;

import android.view.View;

import com.eltatia.mi_master.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter.GridItemViews;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The grid tests' part of the harness: a served copy of the sample, the grid page's cells, taps, downloads. */
public abstract class GridRun extends PageRun {

    @Override
    protected Path serverRoot() throws Exception {
        return servedCopy();
    }

    /** The served file of the sample market's content. */
    protected Path servedContent(String name) {
        return served.resolve("apps/sample/market_one/marketContent").resolve(name);
    }

    protected StickyGridHeadersGridView gridView() {
        return (StickyGridHeadersGridView) activity.getSupportFragmentManager().findFragmentByTag("m1_grid").getView()
                .findViewById(R.id.linearLayoutGridView);
    }

    protected View childAt(int position) {
        return gridView().getChildAt(position - gridView().getFirstVisiblePosition());
    }

    /** Scrolls the grid until the position (headers and fillers take positions too) is laid out. */
    protected int scrollTo(int position) {
        gridView().setSelection(position);
        shadowOf(getMainLooper()).idle();
        return position;
    }

    protected int positionOf(String guid) {
        StickyGridHeadersGridView grid = gridView();
        for (int p = 0; p < grid.getCount(); p++) {
            Object item = grid.getItemAtPosition(p);
            if (item instanceof MINAlbumItem && ((MINAlbumItem) item).itemGUID.equals(guid))
                return p;
        }
        throw new AssertionError("no cell for " + guid);
    }

    /** The item the grid shows. */
    protected MINAlbumItem item(String guid) {
        return (MINAlbumItem) gridView().getItemAtPosition(positionOf(guid));
    }

    /** The views of the item's cell, scrolled into sight. */
    protected GridItemViews views(String guid) {
        return (GridItemViews) childAt(scrollTo(positionOf(guid))).getTag(R.string.GridViews);
    }

    protected void tap(String guid) {
        int position = scrollTo(positionOf(guid));
        gridView().performItemClick(childAt(position), position, gridView().getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    /** The item as saved in the page's JSON on the device. */
    protected MINAlbumItem savedItem(String guid) throws Exception {
        MINVolume volume = new MINVolume(new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, "grid.json"));
        for (MINAlbum album : volume.albumsArray)
            for (MINAlbumItem item : album.albumItemsArray)
                if (item.itemGUID.equals(guid))
                    return item;
        throw new AssertionError("not saved: " + guid);
    }

    protected void runUntilSavedAsDownloaded(final String... guids) throws Exception {
        runUntil("downloaded: " + String.join(", ", guids), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (String guid : guids)
                    if (!savedItem(guid).itemDownloadedFileSuccessfully)
                        return false;
                return true;
            }
        });
    }

    protected File contentFile(String name) {
        return new File(MINAppConfiguration.getSharedInstance().currentMarketContentOnDevice, name);
    }
}
