// Stand-in for RxJava 3's Observable under the renamed name the code calls; each operator hands
// on to the wrapped io.reactivex.rxjava3.core.Observable and wraps the result again.
package z8;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class c_2 implements ObservableSource<Object> {
    protected final Observable<Object> source;

    public c_2(Observable<Object> source) {
        this.source = source;
    }

    public Observable<Object> toObservable() {
        return source;
    }

    /** fromCallable */
    public static c_2 A(Callable<?> callable) {
        return new c_2(Observable.fromCallable(callable::call));
    }

    /** just */
    public static c_2 C(Object item) {
        return new c_2(Observable.just(item));
    }

    /** fromIterable */
    public static c_2 B(Iterable<?> items) {
        return new c_2(Observable.fromIterable(items));
    }

    /** error */
    public static c_2 u(Throwable error) {
        return new c_2(Observable.error(error));
    }

    /** create */
    public static c_2 l(ObservableOnSubscribe<Object> onSubscribe) {
        return new c_2(Observable.create(onSubscribe));
    }

    /** delay: every value is passed on, each one the given time later. */
    public c_2 m(long time, TimeUnit unit, Scheduler scheduler) {
        return new c_2(source.delay(time, unit, scheduler));
    }

    /** delay */
    public c_2 o(long time, TimeUnit unit) {
        return new c_2(source.delay(time, unit));
    }

    /** sample: the latest value of each period, at its end */
    public c_2 R(long period, TimeUnit unit) {
        return new c_2(source.sample(period, unit));
    }

    /** observeOn */
    public c_2 E(Scheduler scheduler) {
        return new c_2(source.observeOn(scheduler));
    }

    /** subscribeOn */
    public c_2 N(Scheduler scheduler) {
        return new c_2(source.subscribeOn(scheduler));
    }

    /** filter */
    public c_2 v(Predicate<Object> predicate) {
        return new c_2(source.filter(predicate));
    }

    /** map */
    public c_2 D(Function<Object, Object> mapper) {
        return new c_2(source.map(mapper));
    }

    /** toList: the one list of all values (a Single, held here as a one-value Observable) */
    public c_2 T() {
        return new c_2(source.toList().map(list -> (Object) list).toObservable());
    }

    /** observeOn, as the toList Single names it */
    public c_2 b(Scheduler scheduler) {
        return E(scheduler);
    }

    /** subscribe(onSuccess, onError), as the toList Single names it */
    public Disposable c(Consumer<Object> onSuccess, Consumer<Object> onError) {
        return source.subscribe(onSuccess, onError::accept);
    }

    /** flatMap */
    public c_2 O(Function<Object, ? extends ObservableSource<?>> mapper) {
        return w(mapper);
    }

    /** flatMap, typed by the caller's function (a method reference on the items' class). */
    @SuppressWarnings("unchecked")
    public <T> c_2 w(Function<T, ? extends ObservableSource<?>> mapper) {
        return new c_2(source.flatMap(value -> (ObservableSource<Object>) mapper.apply((T) value)));
    }

    /** doOnSubscribe */
    public c_2 r(Consumer<Disposable> onSubscribe) {
        return new c_2(source.doOnSubscribe(onSubscribe));
    }

    /** subscribe(onNext) */
    public Disposable J(Consumer<Object> onNext) {
        return source.subscribe(onNext);
    }

    /** subscribe(onNext, onError); T is the type the caller knows the values have. */
    @SuppressWarnings("unchecked")
    public <T> Disposable K(Consumer<T> onNext, Consumer<Throwable> onError) {
        return source.subscribe(value -> onNext.accept((T) value), onError);
    }

    /** subscribe(onNext, onError, onComplete) */
    public Disposable L(Consumer<Object> onNext, Consumer<Throwable> onError, Action onComplete) {
        return source.subscribe(onNext, onError, onComplete);
    }

    @Override
    public void subscribe(Observer<? super Object> observer) {
        source.subscribe(observer);
    }
}
