package com.calvotro.clover_cloud.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the cloud library's screens: an AppCompat activity, so their fragments and dialogs
 * use the support library. Host apps give these screens an AppCompat theme.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
