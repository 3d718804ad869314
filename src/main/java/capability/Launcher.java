/*
 * App launching, closing and listing on the device. Typed listener interfaces fix each callback's
 * result: a LaunchSession for launches, a list of AppInfo, a Boolean app state, or the running
 * AppInfo. Every method defaults to handing ServiceError.notSupported() to its listener, so a
 * service overrides only what its protocol can do. The LaunchSession a launch delivers is what
 * closeApp, getAppState and subscribeAppState later take to name that app.
 */
package capability;

import java.util.List;

import command.ServiceError;
import command.ServiceSubscription;
import core.AppInfo;
import core.ResponseUtil;
import listeners.ResponseListener;
import session.LaunchSession;

/** Launching and listing apps. */
public interface Launcher extends Capability {
    /**
     * Receives the LaunchSession of the started app, the handle needed later to close or query it.
     */
    interface LaunchListener extends ResponseListener<LaunchSession> {
    }

    interface AppListListener extends ResponseListener<List<AppInfo>> {
    }

    interface AppStateListener extends ResponseListener<Boolean> {
    }

    interface RunningAppListener extends ResponseListener<AppInfo> {
    }

    default void launchApp(String appId, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void launchAppWithInfo(AppInfo appInfo, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    /**
     * Overloads do not forward to each other. This three-argument form and the two-argument one
     * each report the error on their own, so a service must override every overload it supports.
     */
    default void launchAppWithInfo(AppInfo appInfo, Object params, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void launchYouTube(String contentId, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    /**
     * Separate from the overload without startTime; the default ignores the content id and the
     * start time alike.
     */
    default void launchYouTube(String contentId, float startTime, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void launchNetflix(String contentId, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void launchAmazonPrime(String contentId, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void launchHulu(String contentId, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void launchAppStore(String appId, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void launchBrowser(String url, LaunchListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void getAppList(AppListListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void getRunningApp(RunningAppListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void getAppState(LaunchSession launchSession, AppStateListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    /**
     * Subscription defaults report the error and then return null, so callers must check for a
     * null subscription.
     */
    default ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
        return null;
    }

    default ServiceSubscription<RunningAppListener> subscribeRunningApp(RunningAppListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
        return null;
    }

    /**
     * Returns the object itself, typed as this capability.
     */
    default Launcher getLauncher() {
        return this;
    }

    /**
     * Stays NOT_SUPPORTED unless overridden, regardless of which launch methods a service
     * implements.
     */
    default CapabilityLevel getLauncherCapabilityLevel() {
        return CapabilityLevel.NOT_SUPPORTED;
    }
}
