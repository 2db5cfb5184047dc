/*
 * Wraps one object as a v_2 whose get returns it, whose size is always reported as 1 and whose b
 * does nothing.
 */
package app.resource;

import p4.v_2;

public abstract class ObjectResource implements v_2 {
    public final Object value;

    public ObjectResource(Object value) {
        this.value = i5.k_2.d(value);
    }

    @Override
    public final Object get() {
        return value;
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public void b() {
    }

    @Override
    public Class c() {
        // Reports the runtime class of the stored value rather than a declared type.
        return value.getClass();
    }
}
