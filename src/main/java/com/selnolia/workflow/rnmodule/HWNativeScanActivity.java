/*
 * Extends the HMS Scan Kit scanning activity so that its pick-from-gallery button stays hidden.
 * The button is hidden on creation and again on every resume, in both the portrait and landscape
 * layouts.
 */
package com.selnolia.workflow.rnmodule;

import android.os.Bundle;
import android.view.View;

import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.selnolia.workflow.R;

public class HWNativeScanActivity extends ScanKitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideImageChoose();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到前台时，再次隐藏图库按钮
        hideImageChoose();
    }

    /**
     * Each layout's button is looked up in its own try block, so a failure for one, such as a view
     * that is not in the current layout, neither stops the other nor crashes the activity.
     */
    private void hideImageChoose(){
        // 竖屏：隐藏图库扫码按钮
        try{
            View imageBotton = findViewById(R.id.img_btn);
            imageBotton.setVisibility(View.GONE);
        }catch (Throwable t){
            // ignore
        }
        // 横屏：隐藏图库扫码按钮
        try{
            View imageBotton = findViewById(R.id.scankit_img_btn_in_land);
            imageBotton.setVisibility(View.GONE);
        }catch (Throwable t){
            // ignore
        }
    }}
