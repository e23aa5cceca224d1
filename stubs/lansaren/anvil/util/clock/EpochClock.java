// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.clock;

public interface EpochClock extends org.agrona.concurrent.EpochClock {
}
