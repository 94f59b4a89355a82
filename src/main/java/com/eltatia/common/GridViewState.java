/*
 * Plain holder for a position in a grid of albums: volume JSON path, page, album and item plus
 * their positions. The constructor sets everything except volume, which stays null until assigned
 * directly.
 */
package com.eltatia.common;

public class GridViewState {
    private final String TAG = this.getClass().getSimpleName();
    public MINPageDefinition page;
    public MINAlbum album;
    public int albumLocation;
    public MINAlbumItem item;
    public int itemLocation;
    public MINVolume volume;
    public String volumeJSONPath;
    
	public GridViewState(String volumeJSONPath, MINPageDefinition page, MINAlbum album, int albumLocation, MINAlbumItem item, int itemLocation) {
        this.volumeJSONPath = volumeJSONPath;
		this.page = page;
		this.album = album;
		this.albumLocation = albumLocation;
		this.item = item;
		this.itemLocation = itemLocation;
	}

}
