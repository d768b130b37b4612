/*
 * Drives PaintingActivity under Robolectric against an image file server that runs as a separate
 * Java process on a free port for the whole class. Background work of the activity's AsyncTasks is
 * held in a list and runs only when a test calls runTasks, so each test can check the screen both
 * before and after a download or a wallpaper change. Tests cover the first download, a stored
 * image, a missing and a cut download, the info panel, the wallpaper item, and pinch and drag.
 */
package com.melvara.artpiece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the painting screen against the image server stand-in, stubs/cdn/CdnServer.java, started
 * as its own process; the JVM's proxy settings send the app's requests to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaintingActivityTest {
    private static Process cdn;
    /**
     * The port the server listens on; the proxy port is put back to it after the cut-connection
     * test.
     */
    private static int port;
    /** Background work of the activity's tasks, run by the test when it chooses. */
    private final List<Runnable> tasks = new ArrayList<>();

    @BeforeClass
    public static void startCdn() throws Exception {
        // Binding port 0 gets a free port from the system; the socket closes at once so that the
        // server process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server source with the java binary of the running JVM; error output joins
        // standard output, so the line read below comes from one stream whichever kind is printed.
        cdn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/cdn/CdnServer.java", Integer.toString(port)).redirectErrorStream(true).start();
        // It prints its first line once it listens.
        new BufferedReader(new InputStreamReader(cdn.getInputStream())).readLine();
        // Set only after the server has printed its line, so no proxied request goes out before it
        // listens; the properties are JVM-wide and stay set for every test in the class.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    @AfterClass
    public static void stopCdn() {
        // Clearing them keeps later test classes in the same JVM from sending requests to a port
        // that no longer answers.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        cdn.destroy();
    }

    @Before
    public void holdTasks() {
        // JUnit makes a new instance for each test, so the executor is pointed at this instance's
        // fresh list each time; queued work then waits there until runTasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    private static PaintingActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaintingActivity.class)
                .putExtra(CategoryActivity.EXTRA_MESSAGE, id);
        // The id goes in as a string, as CategoryActivity sends it; because setup() runs create,
        // start and resume, any work queued by then is already in tasks.
        return Robolectric.buildActivity(PaintingActivity.class, intent).setup().get();
    }

    private void runTasks() {
        // Runs each held task on the test thread in queue order, then idles the main looper so the
        // results they posted there, such as closing the dialog or showing the image, take effect.
        for (Runnable task : tasks) {
            task.run();
        }
        tasks.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File stored(String id) {
        // The activity saves a full image to this path; the name matches the server's file so the
        // two can be compared byte for byte.
        return new File(Environment.getExternalStorageDirectory(), "ArtPiece/pic_" + id + ".jpg");
    }

    /** Opens a painting whose full image is already stored. */
    private static PaintingActivity openStored(String id) throws Exception {
        // The folder may not exist yet, and the copy must be in place before open so the activity
        // finds the image when it is created.
        stored(id).getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/cdn/pic_" + id + ".jpg"), stored(id).toPath());
        return open(id);
    }

    @Test
    public void fullImageIsDownloadedThenReplacesTheThumbnail() throws Exception {
        PaintingActivity activity = open("5");
        // Before any permission answer, the thumbnail t_5 is in mainBody and a permission request
        // has been made.
        RelativeLayout body = activity.findViewById(R.id.mainBody);
        assertEquals(activity.getResources().getIdentifier("t_5", "drawable", activity.getPackageName()),
                shadowOf(activity.thumbnailImage.getDrawable()).getCreatedFromResId());
        assertTrue(body.indexOfChild(activity.thumbnailImage) >= 0);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // The download waits for the answer to the permission request.
        assertTrue(tasks.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        // Both permissions are granted for request code 1; only now does the progress dialog show,
        // and no full image view exists yet.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.findViewById(R.id.paintingImage));

        // The download must store exactly the server's bytes, close the dialog, add the
        // 2000-pixel-wide full image and remove the thumbnail.
        runTasks();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/cdn/pic_5.jpg")), Files.readAllBytes(stored("5").toPath()));
        assertFalse(dialog.isShowing());
        TouchImageView image = activity.findViewById(R.id.paintingImage);
        assertEquals(2000, image.getDrawable().getIntrinsicWidth());
        assertEquals(-1, body.indexOfChild(activity.thumbnailImage));
        // The toolbar must be mainBody's last child, since a RelativeLayout draws later children
        // over earlier ones and the new image must not cover it.
        assertEquals(R.id.bottomToolbar, body.getChildAt(body.getChildCount() - 1).getId());

        // The parent in the manifest makes AppCompat show the Up arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedImageShowsAtOnceAndAMissingOrCutOneIsNotKept() throws Exception {
        // With pic_2.jpg already at the stored path, the full image is shown during setup, with no
        // task queued and no dialog.
        PaintingActivity stored = openStored("2");
        assertNotNull(stored.findViewById(R.id.paintingImage));
        assertTrue(tasks.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        // Answering the permission request then downloads nothing.
        stored.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(tasks.isEmpty());

        // With the permission already granted the download starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Id 99 is downloaded at creation; once its task has run, the dialog must be closed and an
        // image view present, whatever the server answered.
        PaintingActivity missing = open("99");
        runTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(missing.findViewById(R.id.paintingImage));

        // A connection that drops after 150000 of the 200000 bytes it announced leaves no file.
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and drops the request header lines up to the blank line that ends
                    // them, then answers.
                    while (!request.readLine().isEmpty()) {
                    }
                    OutputStream response = socket.getOutputStream();
                    response.write("HTTP/1.1 200 OK\r\nContent-Length: 200000\r\n\r\n".getBytes());
                    // Leaving the try closes the socket with 50000 of the announced bytes unsent.
                    response.write(new byte[150000]);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // The proxy host is still localhost, so changing only the port sends open("3")'s
            // request to this socket; the permissions granted above make it download at once.
            System.setProperty("http.proxyPort", Integer.toString(cut.getLocalPort()));
            open("3");
            runTasks();
        } finally {
            // Put back in finally, so a failure here can't leave later tests pointed at a closed
            // socket.
            System.setProperty("http.proxyPort", Integer.toString(port));
        }
        assertFalse(stored("3").exists());
    }

    @Test
    public void infoButtonOpensAndClosesTheDetails() {
        PaintingActivity activity = open("4");
        Toolbar toolbar = activity.findViewById(R.id.bottomToolbar);
        TextView infoBox = activity.findViewById(R.id.infoBox);
        float density = activity.getResources().getDisplayMetrics().density;

        activity.findViewById(R.id.infoButton).performClick();
        // First tap: the toolbar grows to 130dp, so at density 2 the expected height is 130 × 2 +
        // 0.5 = 260.5, cut to 260 px, and infoBox holds the painting's full text.
        assertEquals((int) (130 * density + 0.5f), toolbar.getLayoutParams().height);
        assertEquals(ArtDatabaseHelper.getInstance(activity).getPainting(4).toString(), infoBox.getText().toString());

        activity.findViewById(R.id.infoButton).performClick();
        // Second tap: the toolbar returns to 50dp and the box is emptied.
        assertEquals((int) (50 * density + 0.5f), toolbar.getLayoutParams().height);
        assertEquals("", infoBox.getText().toString());
    }

    @Test
    public void menuItemSetsTheWallpaperFromTheFullImage() throws Exception {
        PaintingActivity activity = openStored("7");
        RoboMenu menu = new RoboMenu(activity);
        // The menu is built on a RoboMenu and the item is passed to onMenuItemSelected as the
        // options panel would pass it, with no real menu shown.
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.setWallpaper);
        assertEquals("Set as Wallpaper", item.getTitle().toString());

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows as soon as the item is picked and closes only after the held task and
        // the main looper have run.
        runTasks();

        TouchImageView image = activity.findViewById(R.id.paintingImage);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(image.getWidth(), wallpaper.getWidth());
        assertEquals(image.getHeight(), wallpaper.getHeight());
        assertFalse(dialog.isShowing());
        assertEquals("Wallpaper successfully changed", ShadowToast.getTextOfLatestToast());
    }

    /** {scale, image x at the view's centre, image y at it, as fractions, translation x, y}. */
    private static float[] placement(TouchImageView image) {
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        float s = m[Matrix.MSCALE_X];
        return new float[]{s, (image.getWidth() / 2f - m[Matrix.MTRANS_X]) / (s * 2000),
                (image.getHeight() / 2f - m[Matrix.MTRANS_Y]) / (s * 2600), m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]};
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds one x,y pair per finger, and finger i gets pointer id i.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on a horizontal line through the view's centre, from one span to another. */
    private static void pinch(TouchImageView image, float... spans) {
        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
        // The first finger goes down alone, then the second joins at index 1, both placed for the
        // first span.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - spans[0] / 2, cy));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - spans[0] / 2, cy, cx + spans[0] / 2, cy));
        // The detector starts the gesture at the first move whose span differs enough from the
        // starting one and measures factors only from there; for spans 200, 250, 375 that leaves
        // 375 / 250 = 1.5.
        for (float span : spans) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - span / 2, cy, cx + span / 2, cy));
        }
        float last = spans[spans.length - 1];
        // The finger at index 1 lifts first, so onTouchEvent keeps the last position from index 0,
        // and no move follows, so nothing is dragged.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - last / 2, cy, cx + last / 2, cy));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - last / 2, cy));
    }

    @Test
    public void pinchZoomsAndDragMovesThePainting() throws Exception {
        TouchImageView image = openStored("1").findViewById(R.id.paintingImage);
        // The scale at which CENTER_CROP covers the view with a 2000 by 2600 image: the larger of
        // the two view-to-image ratios.
        float crop = Math.max(image.getWidth() / 2000f, image.getHeight() / 2600f);
        float[] start = placement(image);
        // The painting opens at that scale with the image's middle at the view's centre.
        assertArrayEquals(new float[]{crop, 0.5f, 0.5f}, new float[]{start[0], start[1], start[2]}, 1e-3f);

        // At scale 2 the image is at least twice the view on each axis, so offset's clamp doesn't
        // bite: on x, view/2 - 0.25 × image ≤ 0 needs image ≥ 2 × view, which holds, and the focus
        // reads back exactly.
        image.setZoom(2, 0.25f, 0.75f, ImageView.ScaleType.CENTER_CROP);
        float[] focused = placement(image);
        assertArrayEquals(new float[]{2 * crop, 0.25f, 0.75f}, new float[]{focused[0], focused[1], focused[2]}, 1e-3f);

        image.setZoom(1, 0.5f, 0.5f, ImageView.ScaleType.CENTER_CROP);
        pinch(image, 200, 250, 375);
        float[] zoomed = placement(image);
        assertEquals(1.5f * crop, zoomed[0], 1e-4f);

        // The move of (50, 30) from the down point becomes move(1, 0, 0, 50, 30), which brings the
        // view point 50 left of and 30 above the centre to the centre, so the translation grows by
        // 50 and 30 when the clamp leaves room.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 130));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 130));
        float[] moved = placement(image);
        assertEquals(zoomed[3] + 50, moved[3], 1e-3f);
        assertEquals(zoomed[4] + 30, moved[4], 1e-3f);

        // A pinch inwards stops at the fitted size.
        pinch(image, 330, 280, 180);
        // Starting from 1.5, the factor 180 / 280 would give about 0.96, which move raises back to
        // 1.
        assertEquals(crop, placement(image)[0], 1e-4f);
    }
}
