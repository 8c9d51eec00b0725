/*
 * Empty class with no fields or methods.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

public class StringConvert {
}
