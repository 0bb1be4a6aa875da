// Stand-in for the host platform's ej.annotation.NonNullByDefault: a plain marker annotation.
package ej.annotation;

/**
 * Marks a package whose references are non-null unless marked {@link Nullable}.
 */
public @interface NonNullByDefault {
}
