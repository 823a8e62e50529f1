/*
 * Gives the native engine a billing object that reports an empty store: state 0, no items, and
 * data requests echoed back. init calls nativeInit at most once per process, guarded by a static
 * flag; the other natives are only declared here for the engine.
 */
package com.solsatra.android.ANMP.GloftM3HM.iab;

import android.content.Context;
import android.os.Bundle;

/**
 * In-app billing bridge to the native engine. It behaves like a store with
 * nothing for sale.
 */
public final class InAppBilling {

    private static boolean sInitialized;

    private InAppBilling() {
    }

    /** Initializes the native side once. */
    @SuppressWarnings("UnusedDeclaration")
    public static void init(Context context) {
        if (sInitialized) {
            return;
        }
        nativeInit(context);
        // Set only after nativeInit returns, so if that call throws, a later init tries again.
        sInitialized = true;
    }

    /** State of the purchase manager; always {@code 0}. */
    @SuppressWarnings("UnusedDeclaration")
    public static int GetState() {
        return 0;
    }

    /** Total number of purchasable items. Nothing is for sale. */
    @SuppressWarnings("UnusedDeclaration")
    public static int getTotalItems() {
        return 0;
    }

    /** Returns the request unchanged. */
    @SuppressWarnings("UnusedDeclaration")
    public static Bundle getData(Bundle request) {
        // The same Bundle instance goes back to the caller, not a copy.
        return request;
    }

    // ------------------------------------------------------------------ natives

    public static native void nativeInit(Context context);

    @SuppressWarnings("UnusedDeclaration")
    public static native void nativeSetContext(Context context);

    @SuppressWarnings("UnusedDeclaration")
    public static native void nativeSetIABObject(InAppBilling obj);

    @SuppressWarnings("UnusedDeclaration")
    public static native Bundle nativeSendData(Bundle data);
}
