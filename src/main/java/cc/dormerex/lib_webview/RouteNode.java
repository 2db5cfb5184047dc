/*
 * addRoute walks or grows one level of children per part: the scheme first, then the authority,
 * then each path segment. It stores the handler on the node where the route ends. match walks the
 * same levels of a Uri, taking at each level the first child, in insertion order, that accepts the
 * part. A child's type is fixed when it is created. An authority containing '*' becomes a merge
 * wildcard tested by PermissionMatcher, a segment of exactly "**" or "*" becomes a wildcard, and
 * anything else must match exactly.
 */
package cc.dormerex.lib_webview;

import android.net.Uri;

import app.permission.PermissionMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/*
 * A tree that maps URIs to handlers by scheme, authority and path segments,
 * supporting "*" and "**" wildcards.
 */
public class RouteNode {

    public static final Pattern SLASH_PATTERN = Pattern.compile("/");

    private static final int TYPE_EXACT = 0;
    private static final int TYPE_SINGLE_WILDCARD = 1;

    private static final int TYPE_MULTI_WILDCARD = 2;
    private static final int TYPE_MERGE_WILDCARD = 3;

    /**
     * Only the node where a route ends gets a handler, so inner nodes keep null.
     */
    public Object handler;

    /**
     * Roots keep -1 from the constructors; addRoute gives each child it creates one of the four
     * types.
     */
    public int type;
    public ArrayList<RouteNode> children;

    public String segment;

    public RouteNode(Object handler) {
        this.handler = handler;
        this.type = -1;
        this.children = new ArrayList<>();
        this.segment = null;
    }

    public RouteNode() {
        this.handler = null;
        this.type = -1;
        this.children = new ArrayList<>();
        this.segment = null;
    }

    /**
     * scheme and authority must be non-null, because each level calls equals or contains on its
     * part.
     */
    public void addRoute(String scheme, String authority, String pathTemplate, Object handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Code can't be null");
        }

        String[] segments = null;
        if (pathTemplate != null) {
            // Strips one leading slash, since "/a/b" would otherwise split into an empty first
            // segment. An empty template, like null, yields no segments.
            if (!pathTemplate.isEmpty() && pathTemplate.charAt(0) == '/') {
                pathTemplate = pathTemplate.substring(1);
            }
            segments = pathTemplate.isEmpty() ? null : SLASH_PATTERN.split(pathTemplate);
        }

        int numSegments = segments != null ? segments.length : 0;
        RouteNode node = this;
        ArrayList<RouteNode> children;
        RouteNode child;

        // Starting at -2 lets one loop treat the scheme as level -2 and the authority as -1, with
        // path segments from 0. For "/a/b" it visits scheme, authority, a, then b.
        for (int i = -2; i < numSegments; ++i) {
            String segment;
            if (i == -2) segment = scheme;
            else if (i == -1) segment = authority;
            else segment = segments[i];

            children = node.children;
            final int N = children.size();
            int j = 0;

            for (; j < N; ++j) {
                child = children.get(j);
                // Lookup compares raw template text, so routes sharing a prefix share nodes, and
                // adding the same route again overwrites its handler.
                if (segment.equals(child.segment)) {
                    node = child;
                    break;
                }
            }

            if (j == N) {
                child = new RouteNode();
                // The merge type is only given at the authority level; in a path, a '*' inside a
                // longer segment is matched literally.
                if (i == -1 && segment.contains("*")) child.type = TYPE_MERGE_WILDCARD;
                else if (segment.equals("**")) child.type = TYPE_MULTI_WILDCARD;
                else if (segment.equals("*")) child.type = TYPE_SINGLE_WILDCARD;
                else child.type = TYPE_EXACT;

                child.segment = segment;
                node.children.add(child);
                node = child;
            }
        }

        node.handler = handler;
    }

    public Object match(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        final int numSegments = pathSegments.size();
        // With no path segments and no authority, the root's own handler is returned without
        // looking at the scheme.
        if (numSegments == 0 && uri.getAuthority() == null) return handler;

        int i;
        String segment;
        RouteNode node = this;

        for (i = -2; i < numSegments; ++i) {
            if (i == -2) segment = uri.getScheme();
            else if (i == -1) segment = uri.getAuthority();
            else segment = pathSegments.get(i);

            ArrayList<RouteNode> children = node.children;
            if (children == null) {
                break;
            }

            // node is cleared so that, after the scan, it shows whether any child accepted this
            // part.
            node = null;
            final int N = children.size();
            int j = 0;

            for (; j < N; ++j) {
                RouteNode child = children.get(j);

                // The first accepting child wins and there is no backtracking. If an earlier exact
                // or '*' child leads to a dead end further down, later siblings are never tried,
                // and match returns null.
                switch (child.type) {
                    case TYPE_EXACT:
                        if (child.segment.equals(segment)) {
                            node = child;
                        }
                        break;
                    case TYPE_SINGLE_WILDCARD:
                        node = child;
                        break;
                    // A "**" child ends matching at once with its own handler, whatever parts
                    // remain, and ignores any children below it.
                    case TYPE_MULTI_WILDCARD:
                        // shortcut directly returning
                        return child.handler;
                    case TYPE_MERGE_WILDCARD:
                        PermissionMatcher matcher = PermissionMatcher.Matchers.of(child.segment);
                        if (matcher.matches(segment)) {
                            node = child;
                        }
                        break;
                }

                if (node != null) {
                    break;
                }
            }

            if (node == null) {
                return null;
            }
        }

        // Once every part is consumed, the last node's handler is returned. If only "/a/b" is
        // registered, a Uri ending at "/a" gets null.
        return node.handler;
    }
}
