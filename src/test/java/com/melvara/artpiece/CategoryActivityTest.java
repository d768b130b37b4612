/*
 * Opens CategoryActivity for one category name through the same extra HomeActivity sends, then
 * checks the title, which thumbnails the grid shows and in what order, the intent a tapped
 * thumbnail starts, and that Up closes the screen.
 */
package com.melvara.artpiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    @Test
    public void categoryShowsItsThumbnailsAndOpensAPainting() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("com.melvara.artpiece.CATEGORYMESSAGE", "Post Impressionism");
        // setup() takes the activity through create, start and resume, so the grid and the action
        // bar exist before the assertions run.
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        assertEquals("Post Impressionism", activity.getTitle().toString());

        // Vincent van Gogh's two by title descending, then Paul Cézanne's.
        int[] ids = {1, 3, 8};
        GridView grid = activity.findViewById(R.id.categoryGridview);
        assertEquals(ids.length, grid.getAdapter().getCount());
        for (int i = 0; i < ids.length; i++) {
            // A null convertView makes the adapter build a fresh ImageView each time; the resource
            // its drawable was made from must be t_ plus the expected id.
            ImageView cell = (ImageView) grid.getAdapter().getView(i, null, grid);
            int thumbnail = activity.getResources().getIdentifier("t_" + ids[i], "drawable", activity.getPackageName());
            assertEquals(thumbnail, shadowOf(cell.getDrawable()).getCreatedFromResId());
        }

        // A tap on position 1 must pass that painting's id, 3, as a decimal string.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaintingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra(CategoryActivity.EXTRA_MESSAGE));

        // The parent in the manifest makes AppCompat show the Up arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting the home item must finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
