package com.bravilin.king.downloader;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the older screens (module/*): the screen's own toolbar becomes its action bar, with the
 * back arrow and without the default title (the layouts carry their own title views).
 */
public class BaseActivity extends AppCompatActivity {

    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /** The same as {@link #setupToolbar(Toolbar)}, under the name some screens call. */
    public void initToolbar(Toolbar toolbar) {
        setupToolbar(toolbar);
    }
}
