// Stand-in for RxAndroid 3's AndroidSchedulers under the renamed name the code calls
// (c = mainThread); hands on to io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.
package y8;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;

public final class b_2 {
    private b_2() {
    }

    public static Scheduler c() {
        return AndroidSchedulers.mainThread();
    }
}
