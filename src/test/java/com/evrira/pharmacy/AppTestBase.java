package com.evrira.pharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.ui.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pharmacyserver.PharmacyServer;

/**
 * Each test runs the app against a fresh pharmacy server replacement, with fresh app singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PharmacyServer server;

    @Before
    public void startServer() throws Exception {
        for (Class<?> singleton : new Class<?>[] { Data.class, AppConfig.class, LocalBroadcastManager.class }) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new PharmacyServer(new File("stubs/pharmacy-data.xml"), PharmacyServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app's start screen, declining notifications, and waits for the server's stores. */
    protected static StartActivity startApp() throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> Data.instance().getStoreInfoList().size() == 4);
        return start;
    }

    /** The screen that a click on the button of the activity starts, created and resumed. */
    protected static <T extends Activity> T open(Activity activity, int button, Class<T> screen) {
        return open(activity, activity.findViewById(button), screen);
    }

    /** The screen that a click on the view starts, created and resumed. */
    protected static <T extends Activity> T open(Activity activity, View view, Class<T> screen) {
        view.performClick();
        Intent intent = started(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses the newest dialog's button and runs its listener. */
    protected static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers the image picker that the activity started with a photo. */
    protected static void pickPhoto(Activity activity) throws IOException {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Answers the permission question that the activity asked, as the user would. */
    protected static void answerPermissions(Activity activity, boolean grant) {
        Intent question = started(activity);
        String[] names = question.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(question, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest dialog, not a progress one, once it is showing. */
    protected static String dialogMessage() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
