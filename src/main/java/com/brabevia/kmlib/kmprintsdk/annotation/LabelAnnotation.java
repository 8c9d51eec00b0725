/*
 * Runtime-retained marker on a field or method giving its XML tag name, a type keyword that
 * selects how FieldValue converts the text, and the default text that saveFields omits.
 */
package com.brabevia.kmlib.kmprintsdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解，用于对LabelEntity解析序列化。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.METHOD})
public @interface LabelAnnotation {
    String name();
    String type() default "String"; //String,UTF8String,IMAGE,Float,Integer,Boolean,ListInt,ListFloat,ListString
    String def() default "";  //默认值

}
