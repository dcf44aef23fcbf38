package com.rennenia.applib.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the library's AppCompat activities.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
}
