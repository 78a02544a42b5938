package com.ixlevia.photostudio.visual.activities;

import android.support.v7.app.AppCompatActivity;

import com.ixlevia.photostudio.billing.base.BillingManagerProvider;

/**
 * An activity that offers billing.
 */
public abstract class BaseActivity extends AppCompatActivity implements BillingManagerProvider {
}
