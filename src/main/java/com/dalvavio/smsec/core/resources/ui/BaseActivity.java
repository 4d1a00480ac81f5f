package com.dalvavio.smsec.core.resources.ui;

import androidx.appcompat.app.AppCompatActivity;

import app.lib.core.base.resources.R;

/**
 * Base of the shared screens whose layout holds a Toolbar with the id toolbar.
 */
public class BaseActivity extends AppCompatActivity {

    protected void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
    }
}
