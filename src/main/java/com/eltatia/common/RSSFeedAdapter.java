/*
 * Builds list rows for RSS entries. The constructor reads an RSS feed URL from a JSON config file
 * in the current market directory and starts a LoadRSSData task that is given this adapter.
 * loadFinished passes that URL back to the owning fragment. getCount, getItem and getView all read
 * mMessages, which this class itself never adds to.
 */
package com.eltatia.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatia.mi_master.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RSSFeedAdapter extends BaseAdapter {

    private final String TAG = this.getClass().getSimpleName();
    private static final String kRSSFeedURL = "RSSFeedURL";
    public Context context;
    public List<Entry> mMessages = new ArrayList<Entry>();
    private MINPageTypeRSSFeedFragment delegate = null;
    private String rssFeedURL;

    public RSSFeedAdapter(MINPageTypeRSSFeedFragment rssFeedFragment, String configFilePath, Context context) {
        super();
        this.context = context;
        delegate = rssFeedFragment;

        // configFilePath is resolved against the current market directory. A missing key or
        // malformed JSON falls into the catch, so no load starts and rssFeedURL stays null.
        File configFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, configFilePath);
        JSONObject json;
        try {
            String rssJSONAsString = LoadData.GetFileAsString(configFile);
            json = new JSONObject(rssJSONAsString);
            rssFeedURL = json.getString(kRSSFeedURL);
            new LoadRSSData(this).execute(rssFeedURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no fragment was given. Otherwise it reports the URL read in the
     * constructor, which is null if parsing failed.
     */
    public void loadFinished() {
        if (delegate != null) {
            delegate.loadFinished(rssFeedURL);
        }
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change if mMessages is reordered.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A new row is inflated only when no recycled row is passed in.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.activity_rssfeed_list_item, null);
        }

        Entry message = mMessages.get(position);

        TextView title = (TextView) row.findViewById(R.id.textViewRSSFeed);
        title.setText(message.title);
        TextView date = (TextView) row.findViewById(R.id.textViewRSSFeed2);
        date.setText(message.updated);

        // An entry with a thumbnail has it loaded asynchronously into the row's image. Any other
        // entry gets the bundled RSS logo, which also replaces an image left on a recycled row.
        if (message.thumbnail != null) {
            ImageView view = (ImageView) row.findViewById(R.id.imageViewRSSFeed);
            LoadWebImageView loadImage = new LoadWebImageView(view);
            loadImage.execute(message.thumbnail);
        } else {
            ImageView view = (ImageView) row.findViewById(R.id.imageViewRSSFeed);
            view.setImageResource(R.drawable.logo_rss_feed);
        }

        return row;
    }

}
