package uk.org.galrivio;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

/**
 * Base of the Robolectric tests. Robolectric creates the Application anew for every test in one JVM, and the
 * Application installs EventBus's default instance, which EventBus allows only once: it is cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestCase {
    @After
    public void clearDefaultEventBus() throws Exception {
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
