// Stand-in for the support library's ArraySet, which this machine's registries don't serve (Maven
// Central has only the 2012 support-v4 r7 jar, without it). A plain Set is all its caller uses.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
