package com.ralsanex.rankrank;

import android.app.Activity;

/**
 * The app's launcher activity; XyAuth brings it back when an auth answer arrives after it is gone.
 */
public class EntryActivity extends Activity { }
