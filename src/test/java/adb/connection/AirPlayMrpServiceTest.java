/*
 * Tests AirPlayMrpService against an AppleTvStandIn on a local port, reading the lines the tv
 * records for each request it receives. The first test pairs with the PIN the tv shows, then sends
 * keys, media commands, text and touch and follows now-playing updates. It then reconnects after a
 * dropped connection and checks that no PIN is asked for. The second test sends a wrong PIN and
 * expects pairing to fail. The events and tvLines fields are per-test state shared by connect and
 * expect.
 */
package adb.connection;

import static org.junit.Assert.assertFalse;

import capability.KeyCode;
import capability.KeyControl;
import capability.MediaControl;
import capability.MediaPlayer;
import capability.MouseControl;
import capability.TextInputControl2;
import com.connectsdk.service.config.AirPlayMRPServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import command.ServiceError;
import core.NowPlayingInfo;
import device.ChromecastDevice;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tv.appletv.AppleTvStandIn;

@RunWith(RobolectricTestRunner.class)
public class AirPlayMrpServiceTest {
    private final DeviceEvents events = new DeviceEvents();
    /**
     * Lines drained from the tv but not yet matched, kept between expect calls within one test.
     */
    private final List<String> tvLines = new ArrayList<>();

    @Test(timeout = 90000)
    public void pairsVerifiesAndDrivesTheAppleTv() throws Exception {
        try (AppleTvStandIn tv = new AppleTvStandIn()) {
            AirPlayMRPServiceConfig config = new AirPlayMRPServiceConfig("atv");
            ChromecastDevice device = connect(tv, config);
            events.await("pairing");
            device.sendPin(tv.getPin());
            events.await("ready");
            expect(tv, "pair-setup ok", "pair-verify ok");

            // The seven pressKeys buttons, up through home, arrive as 1:8c, 1:8d, 1:8b, 1:8a,
            // 1:89, 1:86 and 12:40. Play follows as 12:b0 and pause as 12:b1, while seek goes as a
            // command.
            KeyControl keys = DeviceEvents.pressKeys(device);
            device.getCapability(MediaControl.class).play(null);
            device.getCapability(MediaControl.class).pause(null);
            device.getCapability(MediaControl.class).seek(30, null);
            expect(tv, "hid 1:8c down", "hid 1:8c up", "hid 1:8d down", "hid 1:8d up", "hid 1:8b down", "hid 1:8b up",
                    "hid 1:8a down", "hid 1:8a up", "hid 1:89 down", "hid 1:89 up", "hid 1:86 down", "hid 1:86 up",
                    "hid 12:40 down", "hid 12:40 up", "hid 12:b0 down", "hid 12:b0 up", "hid 12:b1 down", "hid 12:b1 up",
                    "command SeekToPlaybackPosition 30.0");
            keys.sendKeyCode(KeyCode.VOLUME_UP, null);
            keys.sendKeyCode(KeyCode.VOLUME_DOWN, null);
            device.getCapability(TextInputControl2.class).sendText("hello");
            MouseControl mouse = device.getCapability(MouseControl.class);
            mouse.connectMouse();
            // Volume up and down are 12:e9 and 12:ea, the text arrives as a single insert, and
            // connectMouse registers a HID device.
            expect(tv, "hid 12:e9 down", "hid 12:e9 up", "hid 12:ea down", "hid 12:ea up", "text Insert hello",
                    "REGISTER_HID_DEVICE_MESSAGE");
            mouse.move(10, 20);
            // A move of (10, 20) arrives as the line "touch 2 10.0,20.0".
            expect(tv, "touch 2 10.0,20.0");

            // Gathers play states and titles from both subscriptions in one list, so the wait
            // below needs the title and the Playing state together.
            List<Object> seen = new ArrayList<>();
            device.getCapability(MediaControl.class).subscribePlayState(new MediaControl.PlayStateListener() {
                public void onSuccess(MediaControl.PlayState state) {
                    seen.add(state);
                }

                public void onError(ServiceError error) {
                }
            });
            device.getCapability(MediaPlayer.class).subscribeMediaInfo(new MediaPlayer.MediaInfoListener() {
                public void onSuccess(NowPlayingInfo info) {
                    seen.add(info.getTitle());
                }

                public void onError(ServiceError error) {
                }
            });
            tv.setNowPlaying("Big Buck Bunny", true);
            DeviceEvents.await(() -> "now playing", () -> seen.contains("Big Buck Bunny") && seen.contains(MediaControl.PlayState.Playing));

            tv.dropConnection();
            events.await("disconnected");
            // Cleared so the check after reconnecting sees only the new connection's events.
            events.events.clear();
            device.connect();
            events.await("ready");
            // The reconnect needs no PIN: no pairing event is recorded, and the tv reports
            // pair-verify.
            assertFalse(events.events.toString().contains("pairing"));
            expect(tv, "pair-verify ok");
            device.disconnect();
            events.await("disconnected");
        }
    }

    @Test(timeout = 60000)
    public void wrongPinFailsPairing() throws Exception {
        try (AppleTvStandIn tv = new AppleTvStandIn()) {
            ChromecastDevice device = connect(tv, new AirPlayMRPServiceConfig("atv"));
            events.await("pairing");
            // Picks a PIN unlike the tv's: 0000, or 1111 when the tv's PIN is 0000.
            device.sendPin(tv.getPin().equals("0000") ? "1111" : "0000");
            events.await("error: Error occurred during pairing. Any of parameters doesn't fit constraints");
            expect(tv, "pair-setup failed");
            // Neither a ready event nor a connected device may follow the failed pairing.
            assertFalse(events.events.contains("ready") || device.isConnected());
        }
    }

    private ChromecastDevice connect(AppleTvStandIn tv, AirPlayMRPServiceConfig config) {
        ChromecastDevice device = new ChromecastDevice(new AirPlayMrpService(
                new ServiceDescription("AirPlayMRPService", "atv", "127.0.0.1", tv.getPort()), config));
        device.addListener(events);
        device.connect();
        return device;
    }

    /** Waits until the stand-in has received these lines in this order (others may come between). */
    private void expect(AppleTvStandIn tv, String... lines) throws InterruptedException {
        // Held in an array so the lambda can advance it across polls.
        int[] next = {0};
        DeviceEvents.await(() -> "the TV to receive " + Arrays.toString(lines), () -> {
            tv.received.drainTo(tvLines);
            // Stops taking lines once all are matched, leaving later lines in tvLines for the next
            // expect; unmatched lines in between are discarded.
            while (!tvLines.isEmpty() && next[0] < lines.length) {
                String line = tvLines.remove(0);
                // Any line starting with "error" fails the test at once.
                assertFalse(line, line.startsWith("error"));
                if (line.equals(lines[next[0]])) {
                    next[0]++;
                }
            }
            return next[0] == lines.length;
        });
    }
}
