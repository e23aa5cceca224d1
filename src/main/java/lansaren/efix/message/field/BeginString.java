/*
 * The BeginString(8) text for FIX 4.4; the class cannot be instantiated.
 */
package lansaren.efix.message.field;

public final class BeginString {

    public static final String FIX44 = "FIX.4.4";

    private BeginString() {}
}
