/*
 * Shows a grid of the paintings that carry one tag and opens a single painting when one is tapped.
 * The tag name arrives as the CATEGORYMESSAGE extra, becomes the screen title, and goes to the
 * shared database helper, which returns the painting ids that feed the grid adapter. A tap sends
 * the chosen id, as a string under EXTRA_MESSAGE, to PaintingActivity.
 */
package com.melvara.artpiece;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

public class CategoryActivity extends AppCompatActivity {
    public final static String EXTRA_MESSAGE = "com.melvara.artpiece.MESSAGE";
    /**
     * Grid position of the most recently tapped painting.
     */
    int index;
    ArrayList<Integer> paintingIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_layout);

        Intent intent = getIntent();
        String cName = intent.getStringExtra("com.melvara.artpiece.CATEGORYMESSAGE");
        setTitle(cName);

        ArtDatabaseHelper helper = ArtDatabaseHelper.getInstance(this);
        // List order is grid order, so a click position indexes straight into this list.
        paintingIds = helper.getPaintingsWithTag(cName);

        GridView gridview = findViewById(R.id.categoryGridview);
        gridview.setAdapter(new CategoryImageAdapter(this, paintingIds));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Send intent to single painting mode
                Intent intent = new Intent(CategoryActivity.this, PaintingActivity.class);
                String pNum = Integer.toString(paintingIds.get(position));
                intent.putExtra(EXTRA_MESSAGE, pNum);
                index = position;
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every menu item, marking it handled; only the home button navigates
        // back.
        return true;
    }
}
