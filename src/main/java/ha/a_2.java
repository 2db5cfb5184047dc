/*
 * Supplies a Kotlin platform random backed by the calling thread's ThreadLocalRandom, looked up
 * again on every getImpl call.
 */
package ha;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class a_2 extends AbstractPlatformRandom {
    @Override // AbstractPlatformRandom
    public Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current(...)");
        return current;
    }
}
