package com.calnotor.prop.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that PropertiesBindingPostProcessor fills from the property files in locations,
 * binding only the keys under prefix when one is given.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApplicationProperties {
    String[] locations();

    String prefix() default "";
}
