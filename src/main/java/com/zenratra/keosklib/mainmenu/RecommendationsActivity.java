/*
 * Screen listing the app recommendations from the app settings held by AppConfig in a vertical
 * list; the close button finishes it.
 */
package com.zenratra.keosklib.mainmenu;

import android.app.Activity;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.AppConfig;

public class RecommendationsActivity extends Activity {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendations);

        mRecyclerView = (RecyclerView) findViewById(R.id.recommendations_recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        AppConfig appConfig = AppConfig.getInstance(this);
        // The list comes straight from the settings object, and this activity is passed as the
        // context the adapter uses to start the link activity and load icons.
        mAdapter = new RecommendationsAdapter(appConfig.getAppSettings().getRecommendations(), this);
        mRecyclerView.setAdapter(mAdapter);
    }

    //<editor-fold desc="Interaction">
    public void closeButtonClicked(View view) {
        // Unlike DownloadsActivity, no tracking event is sent on close.
        finish();
    }
    //</editor-fold>
}
