package com.dmcbig.mediapicker;

import android.app.Activity;

/**
 * Stand-in for the media picker's activity (not served by any registry): a plain activity.
 */
public class PickerActivity extends Activity { }
