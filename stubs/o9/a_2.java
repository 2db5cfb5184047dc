// Stand-in for RxJava 3's Schedulers under the renamed name the code calls (a = computation,
// b = io); hands on to io.reactivex.rxjava3.schedulers.Schedulers.
package o9;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class a_2 {
    private a_2() {
    }

    public static Scheduler a() {
        return Schedulers.computation();
    }

    public static Scheduler b() {
        return Schedulers.io();
    }
}
