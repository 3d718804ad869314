// Stands in for a Google TV speaking the Android TV remote protocol v2 on 127.0.0.1: PIN pairing
// over TLS on 6467, the remote channel over TLS on 6466 (both require the client certificate),
// and, run as a program, the _androidtvremote2._tcp mDNS advert on loopback.
package tv.googletv;

import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteConfigure;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteDeviceInfo;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteDirection;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteKeyCode;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteMessage;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemotePingRequest;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteSetActive;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteStart;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.function.Consumer;


import remote.googletv.PairingProto.PairingConfigurationAck;
import remote.googletv.PairingProto.PairingEncoding;
import remote.googletv.PairingProto.PairingMessage;
import remote.googletv.PairingProto.PairingOption;
import remote.googletv.PairingProto.PairingRequestAck;
import remote.googletv.PairingProto.PairingSecretAck;
import remote.googletv.PairingProto.RoleType;

public class GoogleTvStandIn extends TlsStandIn {
    public static final String NAME = "Stand-in Google TV";
    private static final int FEATURES = 622;

    private volatile boolean on = true;
    /** The model name the TV reports in its device info. */
    public volatile String model = NAME;

    /** Listens on 127.0.0.1:6467 and 6466; each PIN the TV shows goes to pinListener. */
    public GoogleTvStandIn(Consumer<String> pinListener) throws Exception {
        super(NAME, "_androidtvremote2._tcp.local.", pinListener);
    }

    @Override
    protected void pair(DataInputStream in, OutputStream out, X509Certificate client) throws Exception {
        PairingEncoding hexPin = PairingEncoding.newBuilder()
                .setType(PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL).setSymbolLength(6).build();
        byte[] secret = null;
        PairingMessage m;
        while ((m = PairingMessage.parseDelimitedFrom(in)) != null) {
            PairingMessage.Builder reply = PairingMessage.newBuilder().setProtocolVersion(2).setStatus(PairingMessage.Status.STATUS_OK);
            String pin = null;
            if (m.hasPairingRequest()) {
                reply.setPairingRequestAck(PairingRequestAck.newBuilder().setServerName(NAME));
            } else if (m.hasPairingOption()) {
                reply.setPairingOption(PairingOption.newBuilder().addInputEncodings(hexPin).setPreferredRole(RoleType.ROLE_TYPE_INPUT));
            } else if (m.hasPairingConfiguration() && m.getPairingConfiguration().getEncoding().equals(hexPin)) {
                byte[] nonce = new byte[2];
                random.nextBytes(nonce);
                secret = secret(client, nonce);
                pin = String.format("%02X%02X%02X", secret[0], nonce[0], nonce[1]);
                reply.setPairingConfigurationAck(PairingConfigurationAck.getDefaultInstance());
            } else if (m.hasPairingSecret() && Arrays.equals(secret, m.getPairingSecret().getSecret().toByteArray())) {
                paired.add(client);
                reply.setPairingSecretAck(PairingSecretAck.newBuilder().setSecret(m.getPairingSecret().getSecret()));
            } else {
                reply.setStatus(m.hasPairingSecret() ? PairingMessage.Status.STATUS_BAD_SECRET : PairingMessage.Status.STATUS_BAD_CONFIGURATION);
                reply.build().writeDelimitedTo(out);
                return;
            }
            reply.build().writeDelimitedTo(out);
            if (pin != null) {
                pinListener.accept(pin);
            }
        }
    }

    @Override
    protected void remote(DataInputStream in, OutputStream out, X509Certificate client) throws Exception {
        if (!paired.contains(client)) {
            return;
        }
        send(out, RemoteMessage.newBuilder().setRemoteConfigure(RemoteConfigure.newBuilder().setCode1(FEATURES)
                .setDeviceInfo(RemoteDeviceInfo.newBuilder().setModel(model).setVendor("stub").setUnknown1(1)
                        .setUnknown2("1").setPackageName("tv.googletv").setAppVersion("1"))));
        RemoteMessage m;
        while ((m = RemoteMessage.parseDelimitedFrom(in)) != null) {
            if (m.hasRemoteConfigure()) {
                send(out, RemoteMessage.newBuilder().setRemoteSetActive(RemoteSetActive.newBuilder().setActive(FEATURES)));
            } else if (m.hasRemoteSetActive()) {
                // Sends a single ping request and ignores any response, whereas a Google TV keeps
                // sending ping requests and expects them answered.
                send(out, RemoteMessage.newBuilder().setRemotePingRequest(RemotePingRequest.newBuilder().setVal1(1)));
                send(out, RemoteMessage.newBuilder().setRemoteStart(RemoteStart.newBuilder().setStarted(on)));
            } else if (m.hasRemoteKeyInject()) {
                received.add(m.getRemoteKeyInject().getKeyCodeValue() + " " + m.getRemoteKeyInject().getDirection());
                if (m.getRemoteKeyInject().getKeyCode() == RemoteKeyCode.KEYCODE_POWER
                        && m.getRemoteKeyInject().getDirection() == RemoteDirection.SHORT) {
                    on = !on;
                    send(out, RemoteMessage.newBuilder().setRemoteStart(RemoteStart.newBuilder().setStarted(on)));
                }
            } else if (m.hasRemoteAppLinkLaunchRequest()) {
                // Link launches are only recorded here; nothing is opened, unlike a Google TV,
                // which launches the linked app.
                received.add("link " + m.getRemoteAppLinkLaunchRequest().getAppLink());
            }
        }
    }

    private static void send(OutputStream out, RemoteMessage.Builder message) throws IOException {
        message.build().writeDelimitedTo(out);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        run(new GoogleTvStandIn(pin -> System.out.println("PIN " + pin)));
    }
}
