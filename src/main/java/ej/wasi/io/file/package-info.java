/**
 * Makes fields, parameters and return values in this package non-null unless they are marked
 * Nullable.
 */
@NonNullByDefault
package ej.wasi.io.file;

import ej.annotation.NonNullByDefault;
