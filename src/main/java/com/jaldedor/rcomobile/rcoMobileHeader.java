/*
 * Shows the main layout under a custom title bar; the custom-title feature must be requested
 * before setContentView, and the title layout is applied after it.
 */
package com.jaldedor.rcomobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class rcoMobileHeader extends Activity {

    protected ImageView icon;
    protected TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
    }
}
