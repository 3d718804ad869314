/*
 * Subscribes to now-playing info and closes media shown on the device. Its listeners carry
 * NowPlayingInfo and a LaunchSession. The defaults report not-supported, and subscribeMediaInfo
 * then also returns null.
 */
package capability;

import command.ServiceError;
import command.ServiceSubscription;
import core.NowPlayingInfo;
import core.ResponseUtil;
import listeners.ResponseListener;
import session.LaunchSession;

/** Showing and closing media on the device. */
public interface MediaPlayer extends Capability {
    interface MediaInfoListener extends ResponseListener<NowPlayingInfo> {
    }

    interface DisplayListener extends ResponseListener<LaunchSession> {
    }

    default ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
        return null;
    }

    default void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
        ResponseUtil.postError(listener, ServiceError.notSupported());
    }

    /**
     * Stays NOT_SUPPORTED unless a service overrides it.
     */
    default CapabilityLevel getMediaPlayerCapabilityLevel() {
        return CapabilityLevel.NOT_SUPPORTED;
    }
}
