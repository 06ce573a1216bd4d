/*
 * Checks DetectConnection.checkInternetConnection against the active network reported by a
 * shadowed ConnectivityManager, changing one property at a time. The method is expected to return
 * true only when an active network exists, is available and is connected.
 */
package com.alredex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DetectConnectionTest {

    @Test
    public void connectedOnlyWithAnActiveAvailableConnectedNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The arguments are detailed state, network type, subtype, availability and state; this
        // first case sets every one of them to a usable value.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DetectConnection.checkInternetConnection(context));

        // Identical to the first case except that availability is false, so the connected state
        // alone is not enough.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.CONNECTED));
        assertFalse(DetectConnection.checkInternetConnection(context));

        // Available but disconnected must also count as having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(DetectConnection.checkInternetConnection(context));

        // With no active network at all the check returns false instead of failing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(DetectConnection.checkInternetConnection(context));
    }
}
