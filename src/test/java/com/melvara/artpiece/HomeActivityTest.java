/*
 * Launches HomeActivity as the launcher would and checks that its grid shows ten labelled tiles in
 * a fixed order and that a tap sends the tapped tile's label on to CategoryActivity.
 */
package com.melvara.artpiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherShowsTheTenCategoriesAndATapOpensOne() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        GridView grid = activity.findViewById(R.id.homeGridview);

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each tile is a TextView whose text is its category name and which has a background
            // drawable.
            TextView tile = (TextView) grid.getAdapter().getView(i, null, grid);
            assertNotNull(tile.getBackground());
            labels.add(tile.getText().toString());
        }
        assertEquals(Arrays.asList("Featured", "Still Life", "Landscape", "Seascape", "Impressionism",
                "Post Impressionism", "Modern", "Chinese", "Japanese", "Portrait"), labels);

        // HomeActivity reads the label from the clicked view itself, so the test passes a view
        // built for position 2, which reads Landscape.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Landscape", next.getStringExtra("com.melvara.artpiece.CATEGORYMESSAGE"));
    }
}
