package ha;

import fa.l_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Hands out the calling thread's ThreadLocalRandom, so never share the result across threads.
 */
public final class a_2 extends ga.a_2 {
    @Override // ga.a_2
    public Random c() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        l_2.d(current, "current(...)");
        return current;
    }
}
