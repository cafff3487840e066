// Stand-in for the support library's AppCompatActivity, which this machine's registries don't serve.
// A framework Activity whose retained non-configuration object comes from
// onRetainCustomNonConfigurationInstance, as in the support library.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
