// Stand-in for RxJava 3's PublishSubject under the renamed name app.printer2.UsbPrinter calls
// (create, onNext, onError, onComplete, take); an async.Promise over a real
// io.reactivex.rxjava3.subjects.PublishSubject.
package reactive.subjects;

import io.reactivex.rxjava3.subjects.PublishSubject;

import async.Emitter;
import async.Promise;

public final class PermissionSubject extends Promise implements Emitter {
    private final PublishSubject<Object> subject;

    private PermissionSubject(PublishSubject<Object> subject) {
        super(subject);
        this.subject = subject;
    }

    public static PermissionSubject create() {
        return new PermissionSubject(PublishSubject.create());
    }

    @Override
    public void onNext(Object value) {
        subject.onNext(value);
    }

    @Override
    public void onError(Throwable error) {
        subject.onError(error);
    }

    @Override
    public void onComplete() {
        subject.onComplete();
    }

    public Promise take(long count) {
        return new Promise(subject.take(count));
    }
}
