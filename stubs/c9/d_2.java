// Stand-in for RxJava 3's Function under the renamed name the code calls; it is the real
// io.reactivex.rxjava3.functions.Function, so z8.c_2.w (flatMap) hands it on to the real operator.
package c9;

import io.reactivex.rxjava3.functions.Function;

@SuppressWarnings("rawtypes")
public interface d_2 extends Function {
}
