@NonNullByDefault
package ej.wasi;

import ej.annotation.NonNullByDefault;
