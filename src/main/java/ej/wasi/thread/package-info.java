/**
 * Applies the non-null-by-default annotation to the whole package, covering the thread callback's
 * declarations.
 */
@NonNullByDefault
package ej.wasi.thread;

import ej.annotation.NonNullByDefault;
