/*
 * Behaves exactly like SwitchSettingView and only swaps in a different layout resource. The
 * inherited onFinishInflate searches that layout for the same child ids.
 */
package com.norlato.pt.ui.settings.common;

import android.content.Context;
import android.util.AttributeSet;

import com.norlato.pt.R;

public class SimpleSwitchSettingView extends SwitchSettingView {

    public SimpleSwitchSettingView(Context context) {
        super(context);
    }

    public SimpleSwitchSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleSwitchSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.v_simple_switch_setting;
    }

}
