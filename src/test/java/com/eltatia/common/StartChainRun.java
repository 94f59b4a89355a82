package com.eltatia.common;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The start-up chain tests' part of the harness: the app's dialog fragments and their list rows. */
public abstract class StartChainRun extends AppRun {

    /** Waits until a fragment of the type shows its view. */
    protected <T extends Fragment> T shown(final Class<T> type) throws Exception {
        final ArrayList<T> found = new ArrayList<T>();
        runUntil(type.getSimpleName() + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                    if (type.isInstance(fragment) && fragment.getView() != null && found.add(type.cast(fragment)))
                        return true;
                return false;
            }
        });
        return found.get(0);
    }

    /** The view with the id in the row of the dialog's list that shows the text. */
    protected View inRow(Fragment dialog, String text, int id) {
        ExpandableListView list = (ExpandableListView) dialog.getView().findViewById(com.eltatia.mi_master.R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> texts = new ArrayList<View>();
            list.getChildAt(i).findViewsWithText(texts, text, View.FIND_VIEWS_WITH_TEXT);
            if (!texts.isEmpty() && list.getChildAt(i).findViewById(id) != null)
                return list.getChildAt(i).findViewById(id);
        }
        throw new AssertionError("no row shows " + text);
    }
}
