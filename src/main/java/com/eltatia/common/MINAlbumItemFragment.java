/*
 * Dialog that shows an album item's fields and lets the user edit its name, description and HTML
 * URL. On save it builds a MINVolume from the page file, applies the edit to every item there with
 * the same GUID and writes the file. Only after that does it update mItem and notify delegate.
 * mItem, pageConfigFileName and delegate must be set before the view is created.
 */
package com.eltatia.common;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.eltatia.mi_master.R;

import java.io.File;
import java.io.IOException;

public class MINAlbumItemFragment extends DialogFragment {

    public MINAlbumItem mItem;
    private View mView;
    public String pageConfigFileName;
    public IUpdateItem delegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_item, container);

        getDialog().setTitle(R.string.sectionCreationTitle);


        final EditText editName = (EditText) view.findViewById(R.id.itemName);
        final EditText editDescription = (EditText) view.findViewById(R.id.itemDescription);
        final EditText editURL = (EditText) view.findViewById(R.id.itemURL);
        editName.setText(mItem.getItemName());
        editDescription.setText(mItem.itemDescription);
        editURL.setText(mItem.itemHTML_URL);
        // The dates and file name are shown only; save never reads these fields back, so edits to
        // them are discarded.
        EditText dateEditor = (EditText) view.findViewById(R.id.itemCreationDate);
        dateEditor.setText(mItem.itemCreationDate);
        dateEditor = (EditText) view.findViewById(R.id.itemModificationDate);
        dateEditor.setText(mItem.itemLastModificationDate);
        EditText fileEditor = (EditText) view.findViewById(R.id.itemFileName);
        fileEditor.setText(mItem.itemFileName);


        View button = view.findViewById(R.id.cancelButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        button = view.findViewById(R.id.saveButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A new MINVolume is built from the page file on each save, in the market
                    // directory taken from the shared configuration.
                    File pageConfigFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, pageConfigFileName);
                    String updateName = editName.getText().toString();
                    String updateDescription = editDescription.getText().toString();
                    String updateURL = editURL.getText().toString();
                    // When no field changed, nothing is written and the dialog simply closes.
                    if (!updateName.equals(mItem.getItemName()) || !updateDescription.equals(mItem.itemDescription) ||
                        !updateURL.equals(mItem.itemHTML_URL)) {
                        MINVolume vol = new MINVolume(pageConfigFile);
                        for(MINAlbum album : vol.albumsArray) {
                            for(MINAlbumItem item : album.albumItemsArray){
                                // GUIDs match case-insensitively, and every matching item in every
                                // album is updated, not just the first. The description also goes
                                // into the translation dictionary under the current language, as
                                // setItemName does for the name.
                                if(item.itemGUID.equalsIgnoreCase(mItem.itemGUID)){
                                    item.setItemName(updateName);
                                    item.itemDescription = updateDescription;
                                    item.itemDescriptionTranslationDictionary.put(MINAppConfiguration.getSharedInstance().languageCode, updateDescription);
                                    item.itemHTML_URL = updateURL;
                                }
                            }
                        }
                        // A page file that cannot be read has failed the loop above; one that
                        // cannot be written fails here.
                        if (!vol.writeToDevice()) {
                            throw new IOException("Not saved: " + pageConfigFile);
                        }
                        // mItem changes in memory only once the file holds the edit.
                        mItem.setItemName(updateName);
                        mItem.itemDescription = updateDescription;
                        mItem.itemHTML_URL = updateURL;
                        // Called only after mItem holds the new values, so the refresh sees the
                        // saved state.
                        delegate.refreshItem(mItem);
                    }

                } catch (Exception ex) {
                    // The dialog stays open on the unsaved edit, to be saved again or cancelled.
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached after a successful save, or when nothing changed.
                getDialog().dismiss();
            }
        });
        return view;
    }
}
