package com.avos.minute;

import com.avos.minute.tools.WanpaiDBAHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: real graphics (text has real metrics), the backend stand-in runs with
 * its seed, and the app's singletons that outlive a test's Application are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** Up before the app is created: PlayshotApplication fetches the filters at its start. */
    @BeforeClass
    public static void startBackendFirst() {
        backend.Backend.start();
    }

    @Before
    public void resetBackend() {
        // Each test starts from the seed, whatever earlier tests changed.
        backend.Backend.reset();
    }

    @After
    public void dropSingletons() throws Exception {
        // ends the application's timer, whose thread would outlive the test
        ((PlayshotApplication) RuntimeEnvironment.getApplication()).onDestroy();
        // Cleared so that the next getInstance builds a helper on the next test's application.
        Field instance = WanpaiDBAHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
    }
}
