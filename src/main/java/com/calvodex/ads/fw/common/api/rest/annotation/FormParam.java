package com.calvodex.ads.fw.common.api.rest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a handler parameter to a field of a form request: its text, or the uploaded file(s), file
 * name or file size sent under that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface FormParam {

    enum Type {
        TEXT, FILE, FILE_NAME, FILE_SIZE
    }

    String name();

    /**
     * When left unset, the field is read as text. The name has no default, so it must always be
     * given.
     */
    Type type() default Type.TEXT;
}
