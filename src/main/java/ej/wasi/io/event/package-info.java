@NonNullByDefault
package ej.wasi.io.event;

import ej.annotation.NonNullByDefault;
