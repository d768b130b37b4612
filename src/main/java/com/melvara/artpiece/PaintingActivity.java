/*
 * Shows one painting, chosen by the id string in the launching intent: first as a bundled
 * thumbnail, then as a full-size image kept in an ArtPiece folder on external storage. onCreate
 * places the thumbnail, then either decodes the stored file at once or starts DownloadPicture
 * once storage permission is granted or its request answered; the task's onPostExecute calls
 * setupImage to swap the thumbnail for the full view. The fields file,
 * sId, helper and progress are set on the main thread before the tasks that read them run. The
 * info button toggles the bottom toolbar between a 50 dp strip and a 130 dp panel holding the
 * painting's text, and the menu's wallpaper item runs SetWallpaper on the view that setupImage
 * added.
 */
package com.melvara.artpiece;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The activity that displays the image of the painting.
 * A thumbnail is shown first; the full image is loaded from storage, or downloaded
 * (with a progress dialog) if it is not stored yet.
 * The bottom toolbar has 2 main key functions:
 *      - Information about the painting (the toolbar is enlarged in order to fit it). Ability to switch information tab on and off
 *      - Set as wallpaper option (sets the displayed image as the user's wallpaper)
 * The methods call the following classes:
 *      - the download picture class
 *      - the set wallpaper class
 */

public class PaintingActivity extends AppCompatActivity {

    /**
     * Path of the full image, assigned in onCreate before any download starts, then written by
     * DownloadPicture and read back by setupImage.
     */
    File file;
    ArtDatabaseHelper helper;
    /**
     * Painting id from the intent extra; it forms both the thumbnail resource name and the stored
     * file name.
     */
    String sId;
    /**
     * Spinner opened by DownloadPicture, kept in a field so its onPostExecute can dismiss the same
     * dialog.
     */
    ProgressDialog progress;
    TouchImageView paintingImage;
    /**
     * The thumbnail view, kept so setupImage can remove it once the full image is ready.
     */
    TouchImageView thumbnailImage;
    /**
     * The download onCreate prepares when no full image is stored; null when none is needed.
     */
    DownloadPicture downloadPicture;
    /**
     * True while the toolbar is enlarged and showing text; each info click flips it.
     */
    boolean infoOn;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Method that checks for the users permission; true when both are already granted, false when
    // they have been requested.
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have read or write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // If either permission is missing, both are requested together; the request is
        // asynchronous, so onCreate carries on, and a download waits for the answer in
        // onRequestPermissionsResult.
        if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        }
        return true;
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before the cast truncates: at
     * density 0.75, 50 dp gives 37.5 + 0.5 = 38.0, so 38; at density 1.5, 130 dp gives 195.5, so
     * 195.
     */
    int convertToPixels(int nDP) {
        final float conversionScale = this.getResources().getDisplayMetrics().density;

        return (int) ((nDP * conversionScale) + 0.5f);
    }

    /**
     * Replaces the thumbnail with the full image decoded from filePath, giving the new view the id
     * R.id.paintingImage that SetWallpaper later looks up; both callers (onCreate and
     * onPostExecute) run it on the main thread.
     */
    private void setupImage(String filePath) {

        Bitmap bmp = BitmapFactory.decodeFile(filePath);
        TouchImageView image = new TouchImageView(this);
        image.setImageBitmap(bmp);
        image.setZoom(1, 0.5f, 0.5f, ImageView.ScaleType.CENTER_CROP);
        image.setId(R.id.paintingImage);
        image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout rl = findViewById(R.id.mainBody);
        rl.removeView(thumbnailImage);
        rl.addView(image);

        // Views added later draw over earlier ones in a RelativeLayout, so the toolbar is raised
        // again or the full-screen image would cover it.
        Toolbar toolbar = findViewById(R.id.bottomToolbar);
        toolbar.bringToFront();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.painting_layout);
        boolean storageGranted = verifyStoragePermissions(this);
        Intent intent = getIntent();
        Resources res = getResources();

        // The panel starts closed, so the first click opens it.
        infoOn = false;

        // Start grabbing the ID and helper to be used later on.
        sId = intent.getStringExtra(CategoryActivity.EXTRA_MESSAGE);
        helper = ArtDatabaseHelper.getInstance(this);

        // The info button controls the option for the information about the painting.
        // When pressed it enlarges the bottom toolbar and writes the painting's information to the text box.
        // When pressed again it shrinks it and resets the textView string
        ImageButton infoButton = findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toolbar toolbar = findViewById(R.id.bottomToolbar);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                    TextView textView = findViewById(R.id.infoBox);

                    if (!infoOn) {

                        // sId must be a decimal integer string; anything else makes parseInt throw
                        // NumberFormatException here, on the click.
                        int id = Integer.parseInt(sId);
                        Painting p = helper.getPainting(id);

                        textView.setText(p.toString());

                        // Layout heights are in pixels, so both the 130 dp open height and the 50
                        // dp closed height go through convertToPixels.
                        layoutParams.height = convertToPixels(130);
                        toolbar.setLayoutParams(layoutParams);

                        infoOn = true;

                    } else if (infoOn) {

                        textView.setText("");

                        layoutParams.height = convertToPixels(50);
                        toolbar.setLayoutParams(layoutParams);

                        infoOn = false;

                    }

                }
            });


        // Thumbnail image shown until the full image is loaded
        int resID = res.getIdentifier("t_" + sId, "drawable", getPackageName());
        // The thumbnail is the drawable named t_ plus the id, so id 12 uses t_12; getIdentifier
        // returns 0 when no such drawable exists.
        thumbnailImage = new TouchImageView(this);
        thumbnailImage.setImageResource(resID);

        thumbnailImage.setZoom(1, 0.5f, 0.5f, ImageView.ScaleType.CENTER_CROP);
        thumbnailImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        RelativeLayout rl = findViewById(R.id.mainBody);
        rl.addView(thumbnailImage);

        // Creating the file and directory here if it's needed
        File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ArtPiece");
        // Creates the folder before any write; mkdirs returns false when it already exists, and
        // that result is not checked.
        dir.mkdirs();

        // Id 12 maps to pic_12.jpg, the name used both for the local file and for the download
        // address.
        String fName = "pic_" + sId + ".jpg";
        file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ArtPiece/" + fName);

        // If the file doesn't exist or is too small, download it
        if(!file.exists() || file.length() <= 100000) {

            // Files of 100000 bytes or fewer are fetched again, so a 60000-byte leftover is
            // replaced while a 250000-byte file is decoded directly.
            downloadPicture = new DownloadPicture();
            // The task runs asynchronously, so onCreate returns with only the thumbnail on screen.
            if (storageGranted) {
                downloadPicture.execute(fName);
            }

        } else {

            // If the file does exist load it directly to the image view
            setupImage(file.getAbsolutePath());

        }

    }

    // Starts the download that onCreate held back until the storage permission was answered,
    // making the folder that could not be made before; an interrupted request has no results, and
    // a painting already stored needs no download.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_EXTERNAL_STORAGE && grantResults.length > 0 && downloadPicture != null) {
            file.getParentFile().mkdirs();
            downloadPicture.execute(file.getName());
        }
    }

    // Adds the set-as-wallpaper item to the menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The id R.id.setWallpaper is what onOptionsItemSelected matches; SHOW_AS_ACTION_IF_ROOM
        // puts the item in the action bar only when space allows.
        menu.add(0, R.id.setWallpaper, 0, "Set as Wallpaper").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home case sets this to true; the wallpaper case starts its task and still
        // returns false.
        boolean tempReturn = false;

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                tempReturn = true;
                break;

            case R.id.setWallpaper:
                new SetWallpaper().execute();
                break;

        }

        return tempReturn;
    }

    /**
     * Streams the painting named by its first argument into file, while a non-cancelable spinner
     * blocks the screen.
     */
    class DownloadPicture extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {

            progress = new ProgressDialog(PaintingActivity.this);

            SpannableString ss=  new SpannableString("Downloading Painting");
            ss.setSpan(new RelativeSizeSpan(1.5f), 0,ss.length(), 0);
            ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss.length(), 0);
            progress.setMessage(ss);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progress.setIndeterminate(true);
            progress.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progress.setCancelable(false);
            progress.show();

        }

        @Override
        protected Void doInBackground(String... fNames) {

            try {

                // Only the first argument is used; the name is appended to a fixed base address.
                String fName = fNames[0];
                URL url = new URL("http://artpiece-cdn.example/" + fName);

                Log.d("URL", fName);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // Opening the stream truncates any earlier partial file before the new bytes
                // arrive; both streams are closed when the block ends, on an error too.
                try (FileOutputStream fileOutput = new FileOutputStream(file);
                     InputStream inputStream = urlConnection.getInputStream()) {

                    int totalSize = urlConnection.getContentLength();
                    int downloadedSize = 0;
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    // read returns -1 at end of stream, which ends the loop; each pass copies at
                    // most 1024 bytes.
                    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {

                        fileOutput.write(buffer, 0, bufferLength);

                        downloadedSize += bufferLength;

                    }

                    // A connection that drops early can end the stream quietly, short of the
                    // length the server announced.
                    if (downloadedSize < totalSize) {
                        throw new IOException("Download ended after " + downloadedSize + " of " + totalSize + " bytes");
                    }
                }

            } catch (MalformedURLException e) {
                // Errors are only printed; doInBackground still returns, so onPostExecute runs
                // either way.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial file is not kept, so the next visit fetches the painting again.
                file.delete();
            }


            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the main thread after the transfer, whether it completed or not;
            // BitmapFactory.decodeFile returns null for a file it cannot decode.
            setupImage(file.getAbsolutePath());
            progress.dismiss();
        }


    }

    /**
     * Sets the system wallpaper from the bitmap currently drawn by the full painting view, with a
     * spinner shown while it works.
     */
    private class SetWallpaper extends AsyncTask<Void, Void, Void> {

        /**
         * Owned by this task instance: created in onPreExecute and dismissed in onPostExecute.
         */
        ProgressDialog wallDialog;
        /**
         * The painting view as displayed, drawn in onPreExecute, as views are touched only on the
         * main thread.
         */
        Bitmap wallpaperBitmap;
        /**
         * Set when setBitmap throws, so that onPostExecute reports the failure.
         */
        IOException error;

        @Override
        protected void onPreExecute() {

            SpannableString ss=  new SpannableString("Setting Wallpaper");
            ss.setSpan(new RelativeSizeSpan(1.5f), 0,ss.length(), 0);
            ss.setSpan(new ForegroundColorSpan(Color.WHITE),0,ss.length(),0);

            wallDialog = new ProgressDialog(PaintingActivity.this);
            wallDialog.setMessage(ss);

            wallDialog.setIndeterminate(true);
            wallDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            wallDialog.setCancelable(false);
            wallDialog.show();

            // findViewById returns null until setupImage has added the view with this id.
            paintingImage = findViewById(R.id.paintingImage);
            // The drawing cache captures the view as displayed, with its current zoom and crop,
            // rather than the stored file.
            paintingImage.buildDrawingCache();

            wallpaperBitmap = paintingImage.getDrawingCache();

        }

        @Override
        protected Void doInBackground(Void... params) {

            WallpaperManager myWallpaperManager = WallpaperManager.getInstance(PaintingActivity.this);

            try {

                myWallpaperManager.setBitmap(wallpaperBitmap);

            } catch (IOException e) {
                e.printStackTrace();
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Frees the cached bitmap once WallpaperManager has been handed it.
            paintingImage.destroyDrawingCache();

            wallDialog.dismiss();

            Toast.makeText(PaintingActivity.this, error == null ? "Wallpaper successfully changed" : "Wallpaper could not be changed", Toast.LENGTH_SHORT).show();

        }


    }

}
