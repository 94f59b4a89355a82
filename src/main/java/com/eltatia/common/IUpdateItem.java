/*
 * Callback that receives one album item to refresh.
 */
package com.eltatia.common;

public interface IUpdateItem {
	void refreshItem(MINAlbumItem item);
}
