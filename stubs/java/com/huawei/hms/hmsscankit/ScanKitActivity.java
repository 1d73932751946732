/*
 * Stand-in for Huawei's scan kit, which no registry serves: its scanning screen without the
 * camera, a plain layout with the gallery buttons of the portrait and landscape screens.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.os.Bundle;

public class ScanKitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scankit_layout);
    }
}
