/*
 * Declares an empty utility class with no fields or methods.
 */
package com.quavatra.base.util;

public class Tools {
}
