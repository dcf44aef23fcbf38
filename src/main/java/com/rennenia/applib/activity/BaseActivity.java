package com.rennenia.applib.activity;

import android.app.Activity;

/**
 * Common base of the library's plain activities.
 */
public class BaseActivity extends Activity {
}
