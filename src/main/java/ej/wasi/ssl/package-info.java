/**
 * Fields, parameters and return values here are non-null unless marked Nullable.
 */
@NonNullByDefault
package ej.wasi.ssl;

import ej.annotation.NonNullByDefault;
