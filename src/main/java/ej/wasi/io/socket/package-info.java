/**
 * Fields, parameters and return values here are non-null unless marked Nullable.
 */
@NonNullByDefault
package ej.wasi.io.socket;

import ej.annotation.NonNullByDefault;
