/*
 * Pairs a native value with a one-shot release action. free swaps the action out under the
 * object's lock, so repeated or concurrent calls run it at most once. chain makes a new handle
 * that releases this one, then another. Guard collects handles and releases them in the order
 * added.
 */
package scancommon.graphics;

import java.util.ArrayList;
import java.util.List;

/** A native value with the code that frees it. That code runs once only, however often free is called. */
public class Freeable<T>
{
    private final T value;
    private Runnable freer;

    public Freeable(T value, Runnable freer)
    {
        this.value = value;
        this.freer = freer;
    }

    public T getValue()
    {
        return value;
    }

    public synchronized void free()
    {
        // Clearing the field before running means a second call finds null and does nothing, even
        // if the first run threw.
        Runnable f = freer;
        freer = null;
        if (f != null)
            f.run();
    }

    /** The same value; freeing the result frees this, then other. */
    public Freeable<T> chain(Freeable<?> other)
    {
        return new Freeable<>(value, () -> {
            free();
            other.free();
        });
    }

    /** Frees all that was added to it at once. */
    public static class Guard
    {
        private final List<Freeable<?>> added = new ArrayList<>();

        public static Guard get()
        {
            return new Guard();
        }

        public <T> Freeable<T> add(Freeable<T> freeable)
        {
            added.add(freeable);
            return freeable;
        }

        public void free()
        {
            added.forEach(Freeable::free);
            // Clearing the list makes a second Guard.free a no-op.
            added.clear();
        }
    }
}
