// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util;

import java.util.ArrayDeque;
import java.util.function.Supplier;

/** Not thread-safe. */
public class ObjectPool<T> {

    private final ArrayDeque<T> free = new ArrayDeque<>();
    private final Supplier<T> factory;

    public ObjectPool(int initialSize, Supplier<T> factory) {
        this.factory = factory;
        for (int i = 0; i < initialSize; i++) {
            free.push(factory.get());
        }
    }

    public T borrow() {
        T object = free.poll();
        return object != null ? object : factory.get();
    }

    public void release(T object) {
        free.push(object);
    }
}
