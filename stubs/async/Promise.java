// Stand-in for RxJava 3's Observable under the renamed name the code calls (of = just,
// create, flatMap, subscribe); each operator hands on to the wrapped
// io.reactivex.rxjava3.core.Observable and wraps the result again. It is the same Observable as
// z8.c_2 under another name, so it extends it.
package async;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import z8.c_2;

public class Promise extends c_2 implements SingleSource {
    /** What Promise.create runs for each subscriber (ObservableOnSubscribe under the renamed emitter). */
    public interface OnSubscribe {
        void subscribe(Emitter emitter) throws Throwable;
    }

    public Promise(Observable<Object> source) {
        super(source);
    }

    public static Promise of(Object value) {
        return new Promise(Observable.just(value));
    }

    public static Promise create(OnSubscribe onSubscribe) {
        return new Promise(Observable.create(emitter -> onSubscribe.subscribe(new EmitterAdapter(emitter))));
    }

    public Promise flatMap(Function<Object, ? extends SingleSource> mapper) {
        return new Promise(source.flatMap(mapper));
    }

    public Disposable subscribe(Consumer<Object> onNext, Consumer<Throwable> onError) {
        return source.subscribe(onNext, onError);
    }

    private static final class EmitterAdapter implements Emitter {
        private final ObservableEmitter<Object> emitter;

        EmitterAdapter(ObservableEmitter<Object> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onNext(Object value) {
            emitter.onNext(value);
        }

        @Override
        public void onError(Throwable error) {
            emitter.onError(error);
        }

        @Override
        public void onComplete() {
            emitter.onComplete();
        }
    }
}
