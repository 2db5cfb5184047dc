// Stand-in for RxJava 3's Disposable under the renamed name the code calls (c = isDisposed,
// e = dispose); hands each call on to the wrapped io.reactivex.rxjava3.disposables.Disposable.
package a9;

import io.reactivex.rxjava3.disposables.Disposable;

public final class b_2 implements Disposable {
    private final Disposable disposable;

    public b_2(Disposable disposable) {
        this.disposable = disposable;
    }

    public boolean c() {
        return disposable.isDisposed();
    }

    public void e() {
        disposable.dispose();
    }

    @Override
    public boolean isDisposed() {
        return c();
    }

    @Override
    public void dispose() {
        e();
    }
}
