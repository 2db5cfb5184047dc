// Stand-in for Kotlin's kotlin.jvm.internal.Intrinsics under the renamed name the code calls
// (e = checkNotNullParameter); hands on to the served kotlin-stdlib.
package fa;

public class Intrinsics {

    public static void e(Object value, String paramName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, paramName);
    }
}
