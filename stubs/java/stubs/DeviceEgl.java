/*
 * STAND-IN for the device's EGL: a Robolectric shadow of EGL14, named in robolectric.properties.
 * Robolectric's own shadow hands out one config and answers no attribute query, so the game view
 * could never match a config and its render thread would quit. This one makes, for each
 * eglChooseConfig, a config with the sizes asked for and answers eglGetConfigAttrib from it;
 * contexts, surfaces, make-current and swaps stay Robolectric's. Nothing is drawn.
 */
package stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class DeviceEgl extends ShadowEGL14 {

    /** The attributes kept in a config's handle, one byte each, in this order. */
    private static final int[] ATTRIBUTES = {EGL14.EGL_RED_SIZE, EGL14.EGL_GREEN_SIZE,
        EGL14.EGL_BLUE_SIZE, EGL14.EGL_ALPHA_SIZE, EGL14.EGL_DEPTH_SIZE, EGL14.EGL_STENCIL_SIZE,
        EGL14.EGL_SAMPLES};

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, int attribListOffset,
            EGLConfig[] configs, int configsOffset, int configSize, int[] numConfig,
            int numConfigOffset) {
        long handle = 0;
        for (int i = attribListOffset; attribList[i] != EGL14.EGL_NONE; i += 2)
            for (int k = 0; k < ATTRIBUTES.length; k++)
                if (attribList[i] == ATTRIBUTES[k]) handle |= (long) (attribList[i + 1] & 0xFF) << (8 * k);
        if (configs != null)
            configs[configsOffset] = ReflectionHelpers.callConstructor(EGLConfig.class,
                    ClassParameter.from(long.class, handle));
        numConfig[numConfigOffset] = 1;
        return true;
    }

    @Implementation
    protected static boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute,
            int[] value, int offset) {
        for (int k = 0; k < ATTRIBUTES.length; k++)
            if (attribute == ATTRIBUTES[k]) {
                value[offset] = (int) (config.getNativeHandle() >> (8 * k)) & 0xFF;
                return true;
            }
        return false;
    }
}
