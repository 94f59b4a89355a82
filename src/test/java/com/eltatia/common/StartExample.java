package com.eltatia.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.ContentServer;

/**
 * The start: runs the app on its default settings as its host does (the replacement content server on this
 * machine, the AppListDirOnServer preference pointed at it, MINMainActivity run through Robolectric), lets it
 * run until the start-up chain rests on the first page, saves a screenshot of the window as target/start.png
 * and prints the state reached and the drawer's page names. Run it with: mvn test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppRun {

    @Override
    protected int serverPort() {
        return ContentServer.DEFAULT_PORT;
    }

    @Test
    public void start() throws Exception {
        launch();
        runUntilFirstPage();

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        FileOutputStream file = new FileOutputStream("target/start.png");
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, file);
        file.close();

        System.out.println("State reached: " + MINPreferences.getSharedInstance().getInitializationState());
        ListAdapter pages = activity.mDrawerList.getAdapter();
        for (int i = 0; i < pages.getCount(); i++)
            System.out.println("Drawer page " + i + ": " + ((MINPageDefinition) pages.getItem(i)).pageName);
        System.out.println("Screenshot: target/start.png");
    }
}
