/*
 * Shows the searched phone or account as the title and lists the results passed in the intent.
 */
package com.galdarex.android.recargas.retail.Activity;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.galdarex.android.recargas.retail.Adapter.Main.SearchResultAdapter;
import com.galdarex.android.recargas.retail.Adapter.Main.SearchResultItem;
import com.galdarex.android.recargas.retail.R;

import java.util.ArrayList;

/**
 * Lists the results that MainActivity's search received for a phone or account.
 */
public class ResultSearchActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_search);
        setTitle(getIntent().getStringExtra("phone"));

        // The caller must put this extra as an ArrayList of SearchResultItem; the cast is
        // unchecked, which the annotation's suppressed warning covers.
        ArrayList<SearchResultItem> results = (ArrayList<SearchResultItem>) getIntent().getSerializableExtra("results");
        ((ListView) findViewById(R.id.results_list)).setAdapter(new SearchResultAdapter(this, results));
    }
}
