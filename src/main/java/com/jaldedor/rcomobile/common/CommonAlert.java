package com.jaldedor.rcomobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lets a service show an alert: the "Title" and "Message" extras are shown in a dialog whose OK
 * button closes this activity.
 */
public class CommonAlert extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("Title"))
                .setMessage(getIntent().getStringExtra("Message"))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
