package norrolio.Generic_Android.bighut_candy_maze;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but with Android's legacy Apache HTTP client taken whole from the httpclient jar.
 * android-all holds a few org.apache.http classes of its own (among them SSLSocketFactory), which the
 * sandbox would otherwise prefer, so an https request from the SDK fails with IncompatibleClassChangeError.
 */
public class LegacyHttpTestRunner extends RobolectricTestRunner {

    public LegacyHttpTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Every class under the org.apache.http. prefix is left to the parent class loader. The
        // whole package then comes from the httpclient jar and none of it from android-all.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
