/*
 * Runs the start screen once as a test that prints and screenshots it. It answers the
 * notifications question with Yes and waits until stores arrive from the server replacement. It
 * then prints the visible text tree, renders the decor view into a bitmap and writes a PNG. NATIVE
 * graphics mode makes drawing produce real pixels.
 */
package com.evrira.pharmacy;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.ui.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app (README: mvn -B -ntp test -Dtest=StartApp): the start screen against the
 * pharmacy server replacement, printing what it shows and saving target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Built directly instead of through startApp, because startApp presses the negative button
        // and this run answers Yes.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Asked: Do you wish to receive notifications? Answering Yes.");
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only requires a nonempty list, unlike startApp's check for exactly four stores.
        waitFor(() -> !Data.instance().getStoreInfoList().isEmpty());

        System.out.println("Stores loaded: " + Data.instance().getStoreInfoList().size());
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height, so the image covers the
        // whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        // mkdirs creates target/screenshots when absent; its result is ignored, and a failure
        // surfaces when the stream opens.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Prints every shown text of the screen, one a line. */
    private static void print(View view) {
        // A view that is not visible skips its whole subtree, since its children are not shown
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
