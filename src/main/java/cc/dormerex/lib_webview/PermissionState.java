/*
 * Lists the four permission states and maps each one to its lowercase, hyphenated string, which
 * toString returns and parse reads back.
 */
package cc.dormerex.lib_webview;

import java.util.Locale;

public enum PermissionState {
    GRANTED("granted"),

    DENIED("denied"),

    PROMPT("prompt"),

    PROMPT_WITH_RATIONALE("prompt-with-rationale");

    public String value;

    private PermissionState(String value) {
        this.value = value;
    }

    public static PermissionState[] copyValues() {
        return new PermissionState[]{GRANTED, DENIED, PROMPT, PROMPT_WITH_RATIONALE};
    }

    /**
     * "prompt-with-rationale" becomes PROMPT_WITH_RATIONALE, and unknown text throws
     * IllegalArgumentException from valueOf.
     */
    public static PermissionState parse(String state) {
        return valueOf(state.toUpperCase(Locale.ROOT).replace('-', '_'));
    }

    @Override
    public String toString() {
        return value;
    }
}
