// Stand-in for the support library's MenuItemCompat, which this machine's registries don't serve
// (Maven Central has only the 2012 support-v4 r7 jar, without these members).
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
