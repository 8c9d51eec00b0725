/*
 * Element type whose preview draws nothing, because drawPreView ignores all its arguments.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Canvas;

import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;

public class KmElementNoUseful extends KmElementBase {
    @Override
    public void drawPreView(Canvas screenCanvas, String text, LabelEntity labelEntity) {
    }
}
