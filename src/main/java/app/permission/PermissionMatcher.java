package app.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface PermissionMatcher {

    /**
     * does this pattern matches specified argument
     *
     * @param test argument to match
     * @return true if matches, false otherwise
     */
    boolean matches(String test);

    /**
     * some generic permission matchers, you might use them as is or as examples
     */
    abstract class Matchers {

        /**
         * matcher that never matches anything
         */
        public static PermissionMatcher NEVER = new NeverMatcher();

        /**
         * provides new Mask matcher based on pattern, if specified pattern is null
         * provides NEVER matcher
         *
         * @param pattern mask string pattern
         * @return Mask matcher initialized with specified pattern
         */
        public static PermissionMatcher of(String pattern) {
            // A null pattern gives NEVER instead of throwing from splitReversed.
            return pattern == null ? NEVER : MaskMatcher.ofPattern(pattern);
        }

        /**
         * provides Composite matcher, that matches if at least one of the
         * matchers initialized with masks matches
         *
         * @param patterns pattern strings list
         * @return this is a convenience expression for AnyOfMatcher.ofPatterns() method
         */
        public static PermissionMatcher ofAny(String[] patterns) {
            // A null array gives NEVER, but a null element inside it throws.
            return patterns == null ? NEVER : AnyOfMatcher.ofPatterns(patterns);
        }
    }

    abstract class MatchUtils {

        public static boolean matchesSegment(String maskPart, String valuePart) {
            // A null mask segment never matches, not even a null value.
            if (maskPart == null) {
                return false;
            }
            // The wildcard is checked before the null value, so "*" also accepts a missing
            // segment.
            if ("*".equals(maskPart)) {
                return true;
            }
            if (valuePart == null) {
                return false;
            }
            // Comparison ignores case, so "camera" equals "CAMERA".
            return maskPart.toUpperCase().equals(valuePart.toUpperCase());
        }

        /**
         * Splits on dots and reverses the parts, so the last segment comes first. For example,
         * "android.permission.CAMERA" becomes [CAMERA, permission, android].
         */
        public static List<String> splitReversed(String string) {
            if (string == null) {
                throw new IllegalArgumentException("Can not split null argument");
            }
            List<String> parts = Arrays.asList(string.split("\\."));
            // Reverses in place; this works because Arrays.asList supports set, though the list
            // stays fixed-size.
            Collections.reverse(parts);
            return parts;
        }
    }

    class NeverMatcher implements PermissionMatcher {

        @Override
        public boolean matches(String test) {
            return false;
        }
    }

    class MaskMatcher implements PermissionMatcher {

        public static MaskMatcher ofPattern(String mask) {
            return new MaskMatcher(MatchUtils.splitReversed(mask));
        }

        public final List<String> parts;

        public MaskMatcher(List<String> parts) {
            if (parts == null) {
                throw new IllegalArgumentException("Mask parts can not be null");
            }
            this.parts = parts;
        }

        @Override
        public boolean matches(String test) {
            if (test == null) {
                return false;
            }
            List<String> value = MatchUtils.splitReversed(test);
            int vn = value.size();
            int mn = parts.size();
            // Length is enforced only for multi-segment masks, which keeps the single-segment
            // suffix rule above.
            if (mn > 1 && vn != mn) {
                return false;
            }
            int n = Math.min(vn, mn);
            for (int i = 0; i < n; i += 1) {
                if (!MatchUtils.matchesSegment(parts.get(i), value.get(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    class AnyOfMatcher implements PermissionMatcher {
        /**
         * Each mask becomes its own MaskMatcher; a null mask throws IllegalArgumentException.
         */
        public static AnyOfMatcher ofPatterns(String... masks) {
            List<PermissionMatcher> matchers = new ArrayList<>();
            for (String mask : masks) {
                matchers.add(MaskMatcher.ofPattern(mask));
            }
            return new AnyOfMatcher(matchers);
        }

        public final List<PermissionMatcher> matchers;

        public AnyOfMatcher(List<PermissionMatcher> matchers) {
            this.matchers = matchers;
        }

        @Override
        public boolean matches(String test) {
            // Matches stop at the first matcher that accepts; an empty list never matches.
            for (PermissionMatcher pm : matchers) {
                if (pm.matches(test)) {
                    return true;
                }
            }
            return false;
        }
    }

}
