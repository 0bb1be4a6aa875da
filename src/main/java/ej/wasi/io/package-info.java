@NonNullByDefault
package ej.wasi.io;

import ej.annotation.NonNullByDefault;
