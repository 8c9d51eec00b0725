/*
 * Unchecked exception with a static id shared by all instances.
 */
package com.android.labelprintsdk.utils;

public class PreviewException extends RuntimeException
{
	//预览状态异常
    public static int id = 0;
}
