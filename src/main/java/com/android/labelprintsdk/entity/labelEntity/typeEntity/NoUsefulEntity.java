/*
 * A label item type whose preview draws nothing, leaving the canvas unchanged.
 */
package com.android.labelprintsdk.entity.labelEntity.typeEntity;

import android.graphics.Canvas;

/**
 * 无用
 */
public class NoUsefulEntity extends BaseTypeEntity {

	@Override
	public void drawPreView(Canvas canvas, String printData) {
	}

}
