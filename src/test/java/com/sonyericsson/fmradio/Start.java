/*
 * Launches the radio, with the wired headset unless -Dheadset=false, and lets 10 s of looper time
 * pass. It then prints Screen.describe and renders the decor view into a PNG under target. The
 * NATIVE graphics mode makes Robolectric draw real pixels, so the saved picture shows the actual
 * layout.
 */
package com.sonyericsson.fmradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sonyericsson.fmradio.ui.FmRadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the phone launches FmRadioActivity, and this prints what the screen shows and saves
 * a picture of it. -Dheadset=false starts without the wired headset.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        FmRadioActivity activity =
                Host.launch(!"false".equals(System.getProperty("headset"))).get();
        Host.run(10000);
        View root = activity.getWindow().getDecorView();
        System.out.println(Screen.describe(activity));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the working directory the test runs in.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file.getAbsolutePath());
    }
}
