// Stand-in for RxJava 3's PublishSubject under the renamed name the code calls (W = create,
// f = onNext); it is an Observable stand-in over a real io.reactivex.rxjava3.subjects.PublishSubject.
package p9;

import io.reactivex.rxjava3.subjects.PublishSubject;
import z8.c_2;

public final class a_2 extends c_2 {
    private final PublishSubject<Object> subject;

    private a_2(PublishSubject<Object> subject) {
        super(subject);
        this.subject = subject;
    }

    public static a_2 W() {
        return new a_2(PublishSubject.create());
    }

    public void f(Object value) {
        subject.onNext(value);
    }
}
