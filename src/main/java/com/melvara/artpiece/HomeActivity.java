package com.melvara.artpiece;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

/**
 * The launcher: a grid of the category tiles of HomeImageAdapter; a tap opens CategoryActivity
 * for the tapped tile's label.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);

        GridView gridview = findViewById(R.id.homeGridview);
        gridview.setAdapter(new HomeImageAdapter(this));

        // The tile's label is the category name that CategoryActivity looks up as a tag.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(HomeActivity.this, CategoryActivity.class);
                intent.putExtra("com.melvara.artpiece.CATEGORYMESSAGE", ((TextView) v).getText().toString());
                startActivity(intent);
            }
        });
    }
}
