/*
 * Base for checkable menu items whose post-init view setup does nothing.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.View;

public abstract class CheckableBase extends ItemBase {

    @Override
    protected void postInitView(View view) {
        // 不添加 Click 事件
    }
}
