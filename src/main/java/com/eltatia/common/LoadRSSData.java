package com.eltatia.common;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Downloads the feed at the URL given to execute() and adds its entries to the adapter's list on
 * the UI thread, then tells the adapter the load is finished. RSS 2.0 (item: title, link,
 * pubDate, media:thumbnail or an image enclosure) and Atom (entry: title, link href, updated,
 * media:thumbnail) are read. A failed download or parse keeps the entries read so far.
 */
public class LoadRSSData extends AsyncTask<String, Void, List<Entry>> {

    private final String TAG = this.getClass().getSimpleName();
    protected RSSFeedAdapter mAdapter;

    public LoadRSSData(RSSFeedAdapter adapter) {
        this.mAdapter = adapter;
    }

    @Override
    protected List<Entry> doInBackground(String... params) {
        List<Entry> entries = new ArrayList<Entry>();
        try {
            InputStream inputStream = new URL(params[0]).openStream();
            XmlPullParser parser = Xml.newPullParser();
            // Without namespaces the names keep their prefix, so media:title is not the title.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);

            Entry entry = null;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                String name = parser.getName();
                boolean bEntryTag = "item".equals(name) || "entry".equals(name);
                if (eventType == XmlPullParser.START_TAG && bEntryTag) {
                    entry = new Entry();
                } else if (eventType == XmlPullParser.START_TAG && entry != null) {
                    if (name.equals("title")) {
                        entry.title = parser.nextText();
                    } else if (name.equals("pubDate") || name.equals("updated")) {
                        entry.updated = parser.nextText();
                    } else if (name.equals("link")) {
                        // Atom links are in href (the page is rel="alternate" or has no rel), RSS
                        // links are the element's text.
                        String href = parser.getAttributeValue(null, "href");
                        String rel = parser.getAttributeValue(null, "rel");
                        if (href == null) {
                            entry.link = parser.nextText();
                        } else if (rel == null || rel.equals("alternate")) {
                            entry.link = href;
                        }
                    } else if (name.equals("media:thumbnail") || (name.equals("enclosure") && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("image/"))) {
                        if (entry.thumbnail == null) {
                            entry.thumbnail = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && entry != null && bEntryTag) {
                    entries.add(entry);
                    entry = null;
                }
            }
            inputStream.close();
        } catch (Exception e) {
            Log.d(TAG, "Unable to load RSS feed " + params[0] + ": " + e.toString());
        }
        return entries;
    }

    @Override
    protected void onPostExecute(List<Entry> entries) {
        super.onPostExecute(entries);

        mAdapter.mMessages.addAll(entries);
        mAdapter.notifyDataSetChanged();
        mAdapter.loadFinished();
    }
}
