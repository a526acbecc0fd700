/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.elveria.tsscale;

public abstract class Scale {
}
