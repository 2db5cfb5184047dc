// Stand-in for RxJava 3's ObservableSource under the renamed name the code calls; it is the real
// io.reactivex.rxjava3.core.ObservableSource, so real operators accept it.
package async;

import io.reactivex.rxjava3.core.ObservableSource;

public interface SingleSource extends ObservableSource<Object> {
}
