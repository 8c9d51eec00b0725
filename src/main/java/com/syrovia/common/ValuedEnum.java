package com.syrovia.common;

/**
 * An enum whose constants carry a number of their own, matched by parseEnum instead of the
 * ordinal.
 */
public interface ValuedEnum {
    int getValue();
}
