/*
 * Declares a public class with no declared fields or methods.
 */
package com.galdarex.android.recargas.retail.Util;

public class JsonUtil {
}
