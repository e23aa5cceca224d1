// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Alphanumeric {
}
