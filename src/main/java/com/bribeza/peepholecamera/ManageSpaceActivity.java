/*
 * Closes itself as soon as it is created, so launching it shows no screen.
 */
package com.bribeza.peepholecamera;

import android.app.Activity;
import android.os.Bundle;

public class ManageSpaceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	finish();
    }
}
