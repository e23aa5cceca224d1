/*
 * Mutable, reusable form of the field-less enable request that EnableRequestDecoder fills. reuse
 * and copyFrom have nothing to change, and every EnableRequest counts as equal, with a hash of 0.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableEnableRequest implements EnableRequest, Reusable {

    public MutableEnableRequest() {
    }

    /**
     * The source is not read because there is no state to copy.
     */
    public MutableEnableRequest(EnableRequest object) {
    }

    @Override
    public void reuse() {
    }

    public void copyFrom(EnableRequest object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Any EnableRequest of any class equals this one, in line with the constant hash of 0.
        if (!(object instanceof EnableRequest)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        return hash;
    }

    @Override
    public MutableEnableRequest copy() {
        return new MutableEnableRequest(this);
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"EnableRequest\"");

        entry.append('}');
    }

    @Override
    public String toString() {
        // Builds the same fixed text that appendTo writes for logging.
        AppendableEntryBuilder entry = new AppendableEntryBuilder(16);
        appendTo(entry);
        return entry.toString();
    }
}
