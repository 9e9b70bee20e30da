/*
 * Hosts the React Native component named merchantapp and keeps a static flag recording whether an
 * instance exists between onCreate and onDestroy.
 */
package zap.estore.merchantapp;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    /**
     * True while the activity exists. The service sends events to JS only then.
     */
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    protected String getMainComponentName() {
        return "merchantapp";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so isRunning already reports false while teardown runs.
        running = false;
        super.onDestroy();
    }
}
