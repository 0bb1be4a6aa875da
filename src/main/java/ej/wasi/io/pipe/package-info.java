@NonNullByDefault
package ej.wasi.io.pipe;

import ej.annotation.NonNullByDefault;
