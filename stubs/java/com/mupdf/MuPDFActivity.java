// Stand-in for MuPDF's viewer activity (com.mupdf.MuPDFActivity): opens the document given as the intent's
// data (a local path) and shows which one it is (name, path, whether the file exists and its size, server
// path) instead of drawing its pages. The UI is built in code.
package com.mupdf;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eltatia.common.MINPageTypeGridFragment;

import java.io.File;

public class MuPDFActivity extends Activity
{
    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String name = getIntent().getStringExtra(MINPageTypeGridFragment.EXTRA_PDF_NAME);
        String pathOnServer = getIntent().getStringExtra(MINPageTypeGridFragment.EXTRA_PDF_PATH_ON_SERVER);
        File file = new File(getIntent().getData().getPath());
        String state = file.isFile() ? "File size: " + file.length() + " bytes" : "File not found";
        Log.d(TAG, "open " + file.getPath() + " (" + state + ")");

        setTitle(name != null ? name : file.getName());
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Document: " + name + "\nFile: " + file.getName() + "\nPath: " + file.getPath()
                + "\n" + state + "\nOn server: " + pathOnServer);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
