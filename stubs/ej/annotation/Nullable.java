// Stand-in for the host platform's ej.annotation.Nullable: a plain marker annotation.
package ej.annotation;

/**
 * Marks a field, method result or parameter that may be null.
 */
public @interface Nullable {
}
