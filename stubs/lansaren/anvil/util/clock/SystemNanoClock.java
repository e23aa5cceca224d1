// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.clock;

public class SystemNanoClock extends org.agrona.concurrent.SystemNanoClock implements NanoClock {

    public static final SystemNanoClock INSTANCE = new SystemNanoClock();
}
