/*
 * Mutable, reusable form of the field-less disable request. With no state, reuse and copyFrom do
 * nothing, and every DisableRequest counts as equal, with a hash of 0.
 */
package lansaren.efix.gateway.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.gflog.AppendableEntry;

public class MutableDisableRequest implements DisableRequest, Reusable {

    public MutableDisableRequest() {
    }

    /**
     * The argument is not read, since there are no fields to copy.
     */
    public MutableDisableRequest(DisableRequest object) {
    }

    @Override
    public void reuse() {
    }

    public void copyFrom(DisableRequest object) {
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof DisableRequest)) {
            return false;
        }

        // With no fields to compare, any DisableRequest of any class equals this one, which
        // matches the constant hash.
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        return hash;
    }

    @Override
    public MutableDisableRequest copy() {
        return new MutableDisableRequest(this);
    }

    @Override
    public void appendTo(AppendableEntry entry) {
        entry.append("{\"$type\":\"DisableRequest\"");

        entry.append('}');
    }

    @Override
    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(16);
        appendTo(entry);
        return entry.toString();
    }
}
