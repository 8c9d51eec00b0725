/*
 * Holds a byte value paired with an int count, both as public mutable fields.
 */
package com.brabevia.kmlib.renvivelSync;

class RepeatCount {
	public byte value;
	public int count;

	public RepeatCount() {
	}
}
