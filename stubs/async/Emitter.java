// Stand-in for RxJava 3's Emitter under the renamed name the code calls; Promise.create hands
// these on to a real ObservableEmitter.
package async;

public interface Emitter {
    void onNext(Object value);

    void onError(Throwable error);

    void onComplete();
}
