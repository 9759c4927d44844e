/*
 * Starts the stub server, launches the app through AppRunner and waits for the screen to settle.
 * It prints the visible texts and draws the decor view into a PNG. It asserts nothing; it fails
 * only if launching, settling or writing the file throws.
 */
package com.obnomex.baseapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obnomex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its user would, with the server stub as its back end: the Application and the
 * launcher activity come from the manifest, the app's own code does the rest. Prints the texts on
 * the screen and writes the screen to target/app-start.png.
 * <p>
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = BaseApp.class) // the manifest's Application itself, not the tests' TestBaseApp
public class AppStart {


    @Before
    public void startServer() throws Exception {
        // Started before the launch, so the app's first server calls reach it.
        StubServer.start();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void start() throws Exception {
        Activity activity = AppRunner.launch();
        // Done once the texts stay unchanged for 2 s, or after 30 s at most.
        AppRunner.settle(activity, 2000, 30000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("--- screen of " + activity.getClass().getSimpleName() + " ---");
        for (String text : AppRunner.texts(screen)) {
            System.out.println(text);
        }

        // The bitmap has the decor view's size. Native graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, which is the module root
        // under Maven.
        File png = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not affect the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- screen written to " + png.getAbsolutePath() + " ---");
    }
}
