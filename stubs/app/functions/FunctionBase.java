// Stand-in for Kotlin's kotlin.Function marker under the renamed name the code imports: the
// common supertype of the function interfaces; it is kotlin.Function itself (served
// kotlin-stdlib, which OkHttp brings).
package app.functions;

public interface FunctionBase extends kotlin.Function<Object> {
}
