// Stand-in for RxJava 3's Observable under the renamed names the code calls (async.Promise and
// reactive.Promise: of/just = just, error, create, defer, flatMap, then = flatMap over a Boolean,
// onError = onErrorResumeNext, orDefault = onErrorReturnItem, delay, subscribeOn, observeOn,
// subscribe); each operator hands on to the wrapped io.reactivex.rxjava3.core.Observable and wraps
// the result again. It is the same Observable as z8.c_2 under another name, so it extends it.
package async;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Supplier;
import java.util.concurrent.TimeUnit;

import z8.c_2;

public class Promise extends c_2 {
    public Promise(Observable<Object> source) {
        super(source);
    }

    public static Promise of(Object value) {
        return new Promise(Observable.just(value));
    }

    public static Promise just(Object value) {
        return of(value);
    }

    public static Promise error(Throwable error) {
        return new Promise(Observable.error(error));
    }

    public static Promise create(ObservableOnSubscribe<Object> onSubscribe) {
        return new Promise(Observable.create(onSubscribe));
    }

    @SuppressWarnings("unchecked")
    public static Promise defer(Supplier<? extends ObservableSource<?>> supplier) {
        return new Promise(Observable.defer(() -> (ObservableSource<Object>) supplier.get()));
    }

    public Promise subscribeOn(Scheduler scheduler) {
        return new Promise(source.subscribeOn(scheduler));
    }

    public Promise observeOn(Scheduler scheduler) {
        return new Promise(source.observeOn(scheduler));
    }

    @SuppressWarnings("unchecked")
    public Promise flatMap(Function<Object, ? extends ObservableSource<?>> mapper) {
        return new Promise(source.flatMap(value -> (ObservableSource<Object>) mapper.apply(value)));
    }

    /** flatMap over the Boolean each step of the printer chain gives. */
    @SuppressWarnings("unchecked")
    public Promise then(Function<Boolean, ? extends ObservableSource<?>> mapper) {
        return new Promise(source.flatMap(value -> (ObservableSource<Object>) mapper.apply((Boolean) value)));
    }

    @SuppressWarnings("unchecked")
    public Promise onError(Function<Throwable, ? extends ObservableSource<?>> resume) {
        return new Promise(source.onErrorResumeNext(error -> (ObservableSource<Object>) resume.apply(error)));
    }

    public Promise orDefault(Object value) {
        return new Promise(source.onErrorReturnItem(value));
    }

    public Promise delay(long time, TimeUnit unit) {
        return new Promise(source.delay(time, unit));
    }

    public Disposable subscribe(Consumer<Object> onNext, Consumer<Throwable> onError) {
        return source.subscribe(onNext, onError);
    }
}
