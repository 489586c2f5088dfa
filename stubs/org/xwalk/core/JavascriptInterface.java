package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Crosswalk's JavascriptInterface annotation (not available here): marks a bridge
 * method callable from the page. android.webkit.WebView, which XWalkView hands on to, does not
 * read this annotation; on API 17+ it needs android.webkit.JavascriptInterface on the method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
