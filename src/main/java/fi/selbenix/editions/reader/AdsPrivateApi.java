/*
 * Calls two non-public getters of AdManager through reflection: each is looked up by name, made
 * accessible and invoked on the given instance. Any reflective failure, any exception thrown by
 * the getter, and a result of the wrong type all surface as an IllegalStateException wrapping the
 * cause.
 */
package fi.selbenix.editions.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.lang.reflect.Method;

/**
 * Private API for accessing internals of AdManager via reflection.
 */
public class AdsPrivateApi {
    public static AppdataNetworking getAppdataNetworking(final AdManager adManager) {
        try {
            Method method = getGetAppdataNetworkingMethod();
            // setAccessible lets invoke succeed even when the getter is private.
            method.setAccessible(true);
            return (AppdataNetworking) method.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on AdManager itself, not inherited ones, and
     * throws NoSuchMethodException when the name is absent.
     */
    static Method getGetAppdataNetworkingMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }

    public static IUrlDownloadQueue getNativeRequestQueue(final AdManager adManager) {
        try {
            Method method = getGetNativeRequestQueueMethod();
            method.setAccessible(true);
            return (IUrlDownloadQueue) method.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same lookup for the request queue getter; it likewise fails with NoSuchMethodException
     * if the method is renamed.
     */
    static Method getGetNativeRequestQueueMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getNativeRequestQueue");
    }
}
