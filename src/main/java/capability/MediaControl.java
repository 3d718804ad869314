/*
 * Playback commands on the media the device is playing: play, pause, stop, rewind, fast-forward,
 * seek, and a play-state subscription. Each default reports ServiceError.notSupported() to its
 * listener. The level getter stays NOT_SUPPORTED until a service overrides it.
 */
package capability;

import command.ServiceError;
import command.ServiceSubscription;
import core.ResponseUtil;
import listeners.ResponseListener;

/** Playback control of the playing media. */
public interface MediaControl extends Capability {
    /**
     * Unknown is a state of its own, distinct from Idle.
     */
    enum PlayState { Unknown, Idle, Playing, Paused, Seeking }

    interface PlayStateListener extends ResponseListener<PlayState> {
    }

    interface DurationListener extends ResponseListener<Long> {
    }

    interface PositionListener extends ResponseListener<Long> {
    }

    default void play(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void pause(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void stop(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void rewind(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    default void fastForward(ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    /**
     * The default ignores position and only reports the error.
     */
    default void seek(long position, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    /**
     * Returns null after reporting the error, so a caller holds nothing to unsubscribe and must
     * check for null.
     */
    default ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
        return null;
    }

    /**
     * Returns the object itself, typed as this capability.
     */
    default MediaControl getMediaControl() {
        return this;
    }

    default CapabilityLevel getMediaControlCapabilityLevel() {
        return CapabilityLevel.NOT_SUPPORTED;
    }
}
