/*
 * Supplies a concrete element whose drawPreView draws nothing, leaving the canvas unchanged.
 */
package com.android.labelprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Canvas;

import com.android.labelprintsdk.entity.labelEntity.LabelEntity;

public class ElementNoUseful extends ElementBase {
    @Override
    public void drawPreView(Canvas canvas, String web, LabelEntity label) {

    }
}
