/*
 * STAND-IN for the device's process environment: a Robolectric shadow of libcore.io.Linux, named
 * in robolectric.properties. Under Robolectric the native setenv, unsetenv and getenv behind
 * android.system.Os do nothing, so the variables that Settings.apply sets for the engine would be
 * lost. Here they are kept for the JVM's life, starting from its own environment.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DeviceEnvironment extends ShadowLinux {

    private static final Map<String, String> ENVIRONMENT = new ConcurrentHashMap<>(System.getenv());

    @Implementation
    protected String getenv(String name) {
        return ENVIRONMENT.get(name);
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite) ENVIRONMENT.put(name, value);
        else ENVIRONMENT.putIfAbsent(name, value);
    }

    @Implementation
    protected void unsetenv(String name) {
        ENVIRONMENT.remove(name);
    }
}
