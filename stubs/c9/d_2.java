// Stand-in for RxJava 3's Function under the renamed name the code calls; z8.c_2.w (flatMap)
// hands it on to the real operator.
package c9;

public interface d_2 {
    Object apply(Object value) throws Throwable;
}
