/*
 * An element type whose preview drawing does nothing, leaving the canvas untouched.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Canvas;

public class NoUsefulEntity extends BaseTypeEntity {
    @Override
    public void drawPreView(Canvas canvas, String content) {
        return;
    }
}
