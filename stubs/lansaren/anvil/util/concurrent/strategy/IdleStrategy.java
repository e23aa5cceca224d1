// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.concurrent.strategy;

public interface IdleStrategy extends org.agrona.concurrent.IdleStrategy {
}
