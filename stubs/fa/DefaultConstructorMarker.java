// Stand-in for Kotlin's kotlin.jvm.internal.DefaultConstructorMarker under the renamed name the
// code names: a parameter type that tells the synthetic constructor apart; never made.
package fa;

public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
