// Stand-in for the host platform's ej.lang.Alias.
package ej.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name under which the Wasm runtime links an import module (on a type) or an import function
 * (on a method).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Alias {

	String value();
}
