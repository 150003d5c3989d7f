package com.smartfoxserver.v2.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host server. */
@Retention(RetentionPolicy.RUNTIME)
public @interface MultiHandler
{
}
