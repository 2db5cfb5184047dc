// Stand-in for RxJava 3's Emitter under the renamed name the code calls (f = onNext,
// a = onError, b = onComplete, c = isDisposed). c_2.l hands these on to a real ObservableEmitter.
package z8;

public interface d_2 {
    void f(Object value);

    void a(Throwable error);

    void b();

    boolean c();
}
