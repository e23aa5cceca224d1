// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.clock;

public class CachedEpochClock extends org.agrona.concurrent.CachedEpochClock implements EpochClock {
}
