/*
 * Drives a media-remote session with a network device over a TCP socket. Each direction carries
 * protobuf ProtocolOptions envelopes, each prefixed by its varint length. connect picks the path
 * from the stored config: with no pairing UUID it runs a PIN-based SRP pair setup, saves the
 * device's identity, then continues into verification on the same socket; with a stored UUID it
 * goes straight to verification. Verification does an X25519 exchange, checks the device's
 * signature, signs back, and the next pairing reply switches the session to encrypted traffic. The
 * private ConnectionState field, together with the SRP session's own state, decides how each
 * incoming pairing message is read. Once connected, key presses, text, touch and commands go out
 * encrypted, a timer polls the playback queue every 5 seconds, and disconnect resets all
 * per-connection state.
 */
package adb.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.AirPlayMRPServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Message;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.client.ClientExtensionProto;
import app.client.ClientExtensionProto.ClientMessage;
import app.client.ClientUpdatesConfigProto;
import app.client.ClientUpdatesConfigProto.ClientUpdatesConfigMessage;
import app.client.CommandType.Command;
import app.client.CryptoPairingProto;
import app.client.CryptoPairingProto.CryptoPairingMessage;
import app.client.DeviceInfoProto;
import app.client.DeviceInfoProto.DeviceInfoMessage;
import app.client.HidDescriptorProto.HidDescriptorMessage;
import app.client.HidEventProto;
import app.client.HidEventProto.HidEventMessage;
import app.client.KeyboardProto;
import app.client.KeyboardProto.KeyboardMessage;
import app.client.MeasurementProto.Measurement;
import app.client.NowPlayingInfoProto.NowPlayingInfoMessage;
import app.client.OptionsProto.ProtocolOptions;
import app.client.PlaybackQueueRequestProto;
import app.client.PlaybackQueueRequestProto.PlaybackQueueRequestMessage;
import app.client.PlayerItemProto.PlayerItemMessage;
import app.client.RegisterHidDeviceProto;
import app.client.RegisterHidDeviceProto.RegisterHidDeviceMessage;
import app.client.RegisterHidDeviceResultProto;
import app.client.RegisterHidDeviceResultProto.RegisterHidDeviceResultMessage;
import app.client.SeekOptionsProto.SeekOptionsMessage;
import app.client.SendButtonEventProto;
import app.client.SendCommandProto;
import app.client.SendCommandProto.SendCommandMessage;
import app.client.SetConnectionStateProto;
import app.client.SetConnectionStateProto.SetConnectionStateMessage;
import app.client.SetConnectionStateProto.SetConnectionStateMessage.ConnectionStateType;
import app.client.SetNowPlayingClientProto;
import app.client.SetNowPlayingClientProto.SetNowPlayingClientMessage;
import app.client.SetStateProto;
import app.client.SetStateProto.SetStateMessage;
import app.client.SetStateProto.SetStateMessage.PlaybackState;
import app.client.TextInputProto;
import app.client.TextInputProto.TextInputMessage;
import app.client.UpdateContentItemProto;
import app.client.UpdateContentItemProto.UpdateContentItemMessage;
import app.client.VirtualTouchProto;
import app.client.VirtualTouchProto.VirtualTouchMessage;
import app.client.WakeDeviceProto;
import app.client.WakeDeviceProto.WakeDeviceMessage;

import crypto.AuthTagCipher;
import crypto.AuthTagDecipher;
import crypto.SessionCipher;
import crypto.SignatureHelper;
import crypto.SrpHashFunction;
import crypto.SrpKeyGenerator;
import crypto.SrpProofFunction;

import org.bouncycastle.crypto.digests.SHA512Digest;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.BigIntegers;

import org.bouncycastle.crypto.generators.HKDFBytesGenerator;

import org.bouncycastle.crypto.params.HKDFParameters;

import tlv.TlvBuilder;
import tlv.TlvItem;
import tlv.TlvLength;
import tlv.TlvParser;
import tlv.TlvTag;
import tlv.TlvType;

import capability.Capability;
import capability.Capability.CapabilityLevel;
import capability.KeyCode;
import capability.KeyControl;
import capability.MediaControl;
import capability.MediaPlayer;
import capability.MouseControl;
import capability.PowerControl;
import capability.TextInputControl2;

import listeners.ResponseListener;

import session.LaunchSession;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;

import command.ServiceError;
import command.ServiceSubscription;

import core.Artwork;
import core.NowPlayingInfo;
import core.ResponseUtil;
import core.TextInputStatus;

import util.ByteUtils;

import hid.HidKeyCode;

/**
 * All capability getters return this instance, so one object serves every control interface. Its
 * fields describe a single connection at a time, and disconnect(Error) resets them all for the
 * next connect.
 */
public class AirPlayMrpService extends DeviceService implements KeyControl, TextInputControl2, MediaControl, MouseControl, PowerControl, MediaPlayer {

    /**
     * Handshake steps in order. handleMessage chooses how to read each incoming message by this
     * value. isConnected treats any value other than INITIAL as connected while the socket is
     * open.
     */
    private enum ConnectionState {
        INITIAL,
        PAIRING,
        VERIFICATION_STEP_1,
        VERIFICATION_STEP_2,
        CONNECTED
    }

    /**
     * connect sets this to PAIRING or VERIFICATION_STEP_1 before the socket opens, so the
     * device-info reply finds the right path; disconnect returns it to INITIAL.
     */
    private ConnectionState state = ConnectionState.INITIAL;

    /**
     * Created only by initCryptoSession, when no pairing UUID is stored. While state is PAIRING,
     * its SRP state (INIT, STEP_2, STEP_3) tells handleMessage which pair-setup reply has arrived.
     */
    private SRP6ClientSession srpSession;
    /**
     * Null until setupEncryption runs. Once set, every incoming frame is decrypted, and every
     * frame sent with encrypt true is encrypted.
     */
    private SessionCipher sessionCipher;
    /**
     * The three listener lists are filled by the subscribe methods and emptied by
     * disconnect(Error).
     */
    private final List<TextInputListener> textInputListeners;
    private final List<MediaInfoListener> mediaInfoListeners;
    private final List<PlayStateListener> playStateListeners;
    /**
     * -1 means no HID device is registered. A successful registration result sets it, and touch
     * messages send it as their device id.
     */
    private int hidDeviceId = -1;
    /**
     * Non-null while the playback-queue poll is running; startPollTimer checks it so that a second
     * timer is never started.
     */
    private Timer pollTimer;
    /**
     * Created lazily by getNowPlaying and set back to null by handleSetState or disconnect, so
     * readers get a fresh empty info afterwards.
     */
    private NowPlayingInfo nowPlaying;
    /**
     * Starts as Unknown. setPlayState notifies listeners only when the value actually changes.
     */
    private MediaControl.PlayState playState = MediaControl.PlayState.Unknown;
    /**
     * Salt and SRP public key from the device's first pair-setup reply, 16 and 384 bytes.
     * sendPairingKey reads both once the user enters the PIN.
     */
    private byte[] pairSalt;
    private byte[] serverPublicKey;
    /**
     * The client's X25519 public key and the random private seed behind it, made in
     * startVerification and used again in verifyPreviousConnection.
     */
    private byte[] ephemeralKey;
    private byte[] verifySeed;
    /**
     * X25519 agreement result from verifyPreviousConnection. setupEncryption derives both session
     * keys from it.
     */
    private byte[] sharedSecret;
    /**
     * Key from the SRP session, kept between sending sequence 5 and decrypting the device's
     * sequence-6 reply.
     */
    private byte[] pairEncryptKey;
    private AsyncSocket socket;
    /**
     * Holds received bytes that do not yet form a whole frame. onDataReceived appends to it and
     * consumes complete frames from the front.
     */
    private byte[] receiveBuffer = new byte[0];
    /**
     * UTF-8-free bytes of a random UUID string, made on first connect and kept in the config. It
     * is sent as Username during pair setup.
     */
    private byte[] pairingUuid;
    /**
     * parseFrom can only decode extensions registered here. An unregistered extension stays an
     * unknown field, and getExtension then returns its default.
     */
    private final ExtensionRegistryLite messageRegistry = ExtensionRegistryLite.newInstance();

    /**
     * Pairing is fixed to PIN code, and setPairingType keeps it that way. Copy-on-write lists let
     * the notify loops iterate while subscribe or disconnect change the lists.
     */
    public AirPlayMrpService(ServiceDescription service, ServiceConfig serviceConfig) {
        super(service, serviceConfig);
        this.pairingType = DeviceService.PairingType.PIN_CODE;
        this.textInputListeners = new CopyOnWriteArrayList<>();
        this.mediaInfoListeners = new CopyOnWriteArrayList<>();
        this.playStateListeners = new CopyOnWriteArrayList<>();
        // onSocketOpened sets this to true as soon as the socket opens, before pairing or
        // verification has finished.
        this.connected = false;
        // Runs before any frame can arrive, because handleMessage depends on these registrations
        // to parse extensions.
        registerMessageTypes();
    }

    // Prepends the varint-encoded length of the payload.
    private static byte[] prefixWithLength(byte[] data) {
        // The buffer is sized exactly by varintSize, so TlvLength.write fills it completely and
        // the whole array becomes the prefix.
        ByteBuffer lengthBuffer = ByteBuffer.allocate(ByteUtils.varintSize(data.length));
        TlvLength.write(lengthBuffer, data.length);
        return ByteUtils.concat(lengthBuffer.array(), data);
    }

    /**
     * Runs when the device's reply to sequence 3 arrives with the SRP session at STEP_2. It checks
     * the device's proof, creates a fresh long-term signing key, and sends sequence 5 with the
     * client's identity encrypted under a key derived from the SRP session key.
     */
    private void sendPairSetupProof(byte[] proofBytes) {
        BigInteger serverProof = BigIntegerUtils.bigIntegerFromBytes(proofBytes);

        try {
            // step3 throws when the device's proof does not match, and the catch below then
            // cancels pairing. On success the session moves to STEP_3, which sends the next reply
            // to handlePairSetupStep3.
            srpSession.step3(serverProof);
            // Hash of the SRP session key. Every pair-setup key below is derived from it.
            byte[] sharedKey = srpSession.getSessionKeyHash();

            // This 32-byte seed is saved in the config so that verifyPreviousConnection can sign
            // later with a SignatureHelper built from the same seed.
            byte[] pairingSeed = SecureRandom.getSeed(32);
            ((AirPlayMRPServiceConfig) serviceConfig).setSeed(pairingSeed);

            SignatureHelper signatureHelper = new SignatureHelper(pairingSeed);

            // The signed data is this derived value, then the pairing UUID, then the public key,
            // in exactly that order.
            byte[] signKeyInput = hkdfDerive(
                    sharedKey,
                    "Pair-Setup-Controller-Sign-Salt".getBytes(),
                    "Pair-Setup-Controller-Sign-Info".getBytes());

            byte[] signature = signatureHelper.sign(
                    ByteUtils.concat(signKeyInput, pairingUuid, signatureHelper.getPublicKey()));

            // Kept in a field because handlePairSetupStep3 decrypts the device's sequence-6 reply
            // with the same key and nonce label "PS-Msg06".
            pairEncryptKey = hkdfDerive(
                    sharedKey,
                    "Pair-Setup-Encrypt-Salt".getBytes(),
                    "Pair-Setup-Encrypt-Info".getBytes());

            // The inner TLV holds Username, PublicKey and Signature, and it only ever leaves this
            // method encrypted.
            byte[] pairingTlv = new TlvBuilder()
                    .addBytes(new TlvType(TlvTag.Username.getValue()), pairingUuid)
                    .addBytes(new TlvType(TlvTag.PublicKey.getValue()), signatureHelper.getPublicKey())
                    .addBytes(new TlvType(TlvTag.Signature.getValue()), signature)
                    .build();

            // The reply is decrypted with this same key under the label PS-Msg06.
            byte[] nonceLabel = "PS-Msg05".getBytes();
            AuthTagCipher aeadCipher = new AuthTagCipher(nonceLabel, pairEncryptKey);
            byte[] encryptedPayload = aeadCipher.encrypt(pairingTlv);

            // The outer TLV carries only the sequence number 5 and the ciphertext.
            byte[] sendBytes = new TlvBuilder()
                    .addByte(new TlvType(TlvTag.Sequence.getValue()), (byte) 5)
                    .addBytes(new TlvType(TlvTag.EncryptedData.getValue()), encryptedPayload)
                    .build();

            ByteString payloadByteString = ByteString.copyFrom(sendBytes);

            CryptoPairingMessage cryptoPairingMessage = CryptoPairingMessage.newBuilder()
                    .setFlags(0)
                    .setPairingData(payloadByteString)
                    .build();
            // Sent with encrypt false; no session cipher exists during pair setup anyway.
            sendMessage(CryptoPairingProto.cryptoPairingExtension, cryptoPairingMessage, ProtocolOptions.MessageType.CRYPTO_PAIRING_MESSAGE, null, 0, false);
        } catch (Exception exception) {
            // Any failure here, including a proof that step3 rejects, cancels pairing. That clears
            // the stored credentials and disconnects.
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
        }
    }

    /**
     * Finishes connecting. It derives the session keys from the X25519 shared secret, turns on
     * encryption, then sends connection state, update config and a wake message, and starts
     * polling. The write key uses the Write info string and the read key the Read info string,
     * with the same salt.
     */
    private void setupEncryption() {
        byte[] salt = "MediaRemote-Salt".getBytes();
        byte[] infoRead = "MediaRemote-Read-Encryption-Key".getBytes();
        byte[] infoWrt = "MediaRemote-Write-Encryption-Key".getBytes();
        byte[] writeKey = hkdfDerive(
                sharedSecret,
                salt,
                infoWrt);
        byte[] readKey = hkdfDerive(
                sharedSecret,
                salt,
                infoRead);
        // Set before the sends below. Those pass encrypt true, so writeFrameNow encrypts them when
        // it runs.
        sessionCipher = new SessionCipher(writeKey, readKey);
        // In CONNECTED, handleMessage sends messages to the media and input handlers and ignores
        // pairing messages.
        state = ConnectionState.CONNECTED;
        notifyConnected(true);
        sendConnectionState();
        sendClientUpdatesConfig();
        startPollTimer();
        // A wake message with no listener is the last step of connecting.
        powerOn(null);
    }

    /**
     * Never returns null. It creates an empty info the first time it is needed, or after
     * handleSetState or disconnect cleared it.
     */
    private NowPlayingInfo getNowPlaying() {
        if (nowPlaying == null) {
            nowPlaying = new NowPlayingInfo.Builder().build();
        }
        return nowPlaying;
    }

    /**
     * Callback from connectSocket. On failure socket is still null, so disconnect returns without
     * notifying anyone. On success it wires the data, end and close callbacks, then sends device
     * info; the device's reply starts pairing or verification.
     */
    private void onSocketOpened(Exception exception, AsyncSocket asyncSocket) {
        if (exception != null) {
            disconnect();
            return;
        }
        connected = true;
        socket = asyncSocket;
        asyncSocket.setDataCallback((socketHandle, dataPacket) -> onDataReceived(socketHandle, dataPacket));
        asyncSocket.setEndCallback(connectionError -> onSocketError(connectionError));
        asyncSocket.setClosedCallback(closeError -> onSocketClosed(closeError));
        sendDeviceInfo();
    }

    /**
     * Decodes one frame and dispatches it by state and message type. Before CONNECTED, only
     * DEVICE_INFO and CRYPTO_PAIRING messages are acted on, and other types are logged. An
     * exception from parsing or from a handler is printed and the frame dropped, and the
     * connection stays open.
     */
    private void handleMessage(byte[] raw) {
        // Once setupEncryption has run, every frame is decrypted, pairing messages included.
        if (sessionCipher != null) {
            raw = sessionCipher.decrypt(raw);
        }
        // A null result from decrypt is dropped without being parsed.
        if (raw == null) {
            return;
        }
        try {
            ProtocolOptions message = ProtocolOptions.parseFrom(raw, messageRegistry);
            ProtocolOptions.MessageType type = message.getType();
            // After CONNECTED, device info, pairing messages and any type not listed here are
            // ignored without a log line.
            if (state == ConnectionState.CONNECTED) {
                if (ProtocolOptions.MessageType.KEYBOARD_MESSAGE == type) {
                    KeyboardMessage keyboardMsg = message.getExtension(KeyboardProto.keyboardExtension);
                    handleKeyboardMessage(keyboardMsg);
                } else if (ProtocolOptions.MessageType.REGISTER_HID_DEVICE_RESULT_MESSAGE == type) {
                    RegisterHidDeviceResultMessage registerHidDeviceResultMessage = message.getExtension(RegisterHidDeviceResultProto.registerHidDeviceResultExtension);
                    handleHidRegistration(registerHidDeviceResultMessage);
                } else if (ProtocolOptions.MessageType.SET_STATE_MESSAGE == type) {
                    SetStateMessage setStateMessage = message.getExtension(SetStateProto.setStateExtension);
                    handleSetState(setStateMessage);
                } else if (ProtocolOptions.MessageType.UPDATE_CONTENT_ITEM_MESSAGE == type) {
                    UpdateContentItemMessage updateContentItemMessage = message.getExtension(UpdateContentItemProto.updateContentItemExtension);
                    handleUpdateContentItem(updateContentItemMessage);
                } else if (ProtocolOptions.MessageType.SET_NOW_PLAYING_CLIENT_MESSAGE == type) {
                    SetNowPlayingClientMessage setNowPlayingMessage = message.getExtension(SetNowPlayingClientProto.setNowPlayingClientExtension);
                    handleSetNowPlayingClient(setNowPlayingMessage);
                } else if (ProtocolOptions.MessageType.UPDATE_CLIENT_MESSAGE == type) {
                    ClientMessage updateClient = message.getExtension(ClientExtensionProto.clientExtension);
                    handleUpdateClient(updateClient);
                }
            } else if (ProtocolOptions.MessageType.DEVICE_INFO_MESSAGE == type) {
                // The device-info reply starts the path connect chose: verification when a pairing
                // UUID was stored, otherwise pair setup.
                if (state == ConnectionState.VERIFICATION_STEP_1) {
                    startVerification();
                } else {
                    startPairing();
                }
            } else if (ProtocolOptions.MessageType.CRYPTO_PAIRING_MESSAGE == type) {
                CryptoPairingMessage cryptoPairingMessage = message.getExtension(CryptoPairingProto.cryptoPairingExtension);
                ByteString encodedPairingData = cryptoPairingMessage.getPairingData();
                TlvParser tlvParser = new TlvParser();
                byte[] pairingData = encodedPairingData.toByteArray();
                List<TlvItem> decodedList = tlvParser.parse(pairingData);
                // pairingData is the raw TLV of the pairing message.
                // verifyPreviousConnection parses it again itself.
                if (state == ConnectionState.VERIFICATION_STEP_1) {
                    verifyPreviousConnection(pairingData);
                } else if (state == ConnectionState.VERIFICATION_STEP_2) {
                    TlvItem sequenceTlvItem = tlvParser.find(decodedList, new TlvType(TlvTag.Sequence.getValue()));
                    TlvItem errorCodeItem = tlvParser.find(decodedList,
                            new TlvType(TlvTag.ErrorCode.getValue()));
                    // Only a reply carrying both an error code and a sequence counts as failure.
                    // Any other reply is taken as success and turns on session encryption.
                    if (errorCodeItem != null && sequenceTlvItem != null) {
                        cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                    } else {
                        setupEncryption();
                    }
                } else if (state == ConnectionState.PAIRING) {
                    // The SRP state tells which reply this is. INIT means the salt and key sent
                    // after sequence 1, STEP_2 means the proof sent after sequence 3, and STEP_3
                    // means the encrypted identity sent after sequence 5.
                    if (srpSession.getState() == SRP6ClientSession.State.INIT) {

                        TlvItem backOff = tlvParser.find(decodedList, new TlvType(TlvTag.BackOff.getValue()));
                        if (backOff != null) {
                            // A BackOff item makes this cancel pairing, which also clears the UUID
                            // that connect just stored.
                            cancelPairing(new Error("You've attempt to pair too recently. Invalid pin code. Wait some time"));
                            return;
                        }
                        TlvItem errorCodeItem = tlvParser.find(decodedList, new TlvType(TlvTag.ErrorCode.getValue()));
                        if (errorCodeItem != null) {
                            // An error code in the first reply cancels pairing in the same way.
                            cancelPairing(new Error("Try rebooting your Apple TV."));
                            return;
                        }

                        TlvItem saltTlvItem = tlvParser.find(decodedList, new TlvType(TlvTag.Salt.getValue()));
                        TlvItem publicKeyTlvItem = tlvParser.find(decodedList, new TlvType(TlvTag.PublicKey.getValue()));
                        // A missing salt or key item throws here, and the catch drops the frame. A
                        // salt other than 16 bytes or a key other than 384 bytes (3072 bits, the
                        // group sendPairingKey uses) is ignored, and no PIN is requested.
                        pairSalt = saltTlvItem.getValue();
                        if (pairSalt.length != 16) {
                            return;
                        }
                        serverPublicKey = publicKeyTlvItem.getValue();
                        if (serverPublicKey.length != 384) {
                            return;
                        }
                        // Asks the app for the PIN on the main thread. Pair setup continues in
                        // sendPairingKey.
                        ResponseUtil.postToMainThread(() -> notifyPairingRequired());
                    } else if (srpSession.getState() == SRP6ClientSession.State.STEP_2) {
                        TlvItem proofTlvItem = tlvParser.find(decodedList, new TlvType(TlvTag.Proof.getValue()));
                        // The proof must be exactly 64 bytes, the length of a SHA-512 value.
                        if (proofTlvItem == null || proofTlvItem.getLength() != 64) {
                            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                            return;
                        }
                        sendPairSetupProof(proofTlvItem.getValue());
                    } else if (srpSession.getState() == SRP6ClientSession.State.STEP_3) {
                        TlvItem encryptedDataTlvItem = tlvParser.find(decodedList, new TlvType(TlvTag.EncryptedData.getValue()));
                        if (encryptedDataTlvItem == null) {
                            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                            return;
                        }
                        // The encrypted item is the device's sequence-6 payload, decrypted with
                        // pairEncryptKey.
                        handlePairSetupStep3(encryptedDataTlvItem.getValue());
                    }
                }
            } else {
                Log.d(ResponseUtil.TAG, "Unknown message type: " + message.toString());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends the sequence-1 pair-setup request with pairing method 0, unencrypted, at step 2. The
     * device's reply is handled in handleMessage while srpSession is still INIT.
     */
    private void startPairing() {
        state = ConnectionState.PAIRING;

        byte[] sendBytes = new TlvBuilder()
                .addByte(new TlvType(TlvTag.PairingMethod.getValue()), (byte) 0)
                .addByte(new TlvType(TlvTag.Sequence.getValue()), (byte) 1)
                .build();
        ByteString payloadByteString = ByteString.copyFrom(sendBytes);

        CryptoPairingMessage cryptoPairingMessage = CryptoPairingMessage
                .newBuilder()
                .setFlags(0)
                .setRequiresPin(false)
                .setEncrypted(false)
                .setStep(2)
                .setPairingData(payloadByteString)
                .build();
        sendMessage(CryptoPairingProto.cryptoPairingExtension, cryptoPairingMessage, ProtocolOptions.MessageType.CRYPTO_PAIRING_MESSAGE, null, 0, false);
    }

    /**
     * Callers check listener for null before posting this.
     */
    private void notifyPairingError(Error error) {
        listener.onPairingFailed(this, error);
    }

    /**
     * Uses the same listener callback as pairing errors and is posted by failVerification.
     */
    private void notifyVerificationError(Error error) {
        listener.onPairingFailed(this, error);
    }

    private void notifyDisconnected(Error error) {
        if (listener != null) {
            listener.onDisconnected(this, error);
        }
    }

    // Splits the received stream into varint length-prefixed messages.
    private void onDataReceived(DataEmitter socketHandle, ByteBufferList dataPacket) {
        // Each pass of the loop below removes one whole frame. For example, buffer [3, a, b, c, 5,
        // d] gives frame abc and leaves [5, d], which waits for more bytes because 5 + 1 > 2.
        byte[] bytes = dataPacket.getAllByteArray();
        receiveBuffer = ByteUtils.concat(receiveBuffer, bytes);
        while (receiveBuffer.length != 0) {
            int messageLength = ByteUtils.readVarint(receiveBuffer);
            int prefixLength = ByteUtils.varintSize(messageLength);
            if (messageLength + prefixLength > receiveBuffer.length) {
                break;
            }
            // This is true only when messageLength is negative; the loop then stops and keeps the
            // buffer.
            if (prefixLength > messageLength + prefixLength) {
                break;
            }
            byte[] messageBytes = Arrays.copyOfRange(receiveBuffer, prefixLength, messageLength + prefixLength);
            receiveBuffer = Arrays.copyOfRange(receiveBuffer, messageLength + prefixLength, receiveBuffer.length);
            // Frames are handled one at a time, in the order they arrived.
            handleMessage(messageBytes);
        }
    }

    /**
     * The end and close callbacks both call disconnect. The second call finds socket already null
     * and returns.
     */
    private void onSocketError(Exception socketError) {
        disconnect();
    }

    private void onSocketClosed(Exception socketError) {
        disconnect();
    }

    private void notifyPairingRequired() {
        listener.onPairingRequired(this, pairingType, null);
    }

    /**
     * Each text-input listener receives the same status object through
     * ResponseUtil.notifyListener.
     */
    private void notifyTextInputStatus(TextInputStatus textInputStatus) {
        for (TextInputListener textInputListener : textInputListeners) {
            ResponseUtil.notifyListener(textInputListener, textInputStatus);
        }
    }

    private void notifyMediaInfoListeners() {
        for (MediaInfoListener mediaInfoListener : mediaInfoListeners) {
            ResponseUtil.notifyListener(mediaInfoListener, nowPlaying);
        }
    }

    private void notifyPlayStateListeners() {
        for (PlayStateListener playStateListener : playStateListeners) {
            ResponseUtil.notifyListener(playStateListener, playState);
        }
    }

    /**
     * Builds a text-input status from the device's keyboard message; keyboard type 4 sets it
     * secure. Listeners are notified on the main thread.
     */
    private void handleKeyboardMessage(KeyboardMessage keyboardMessage) {
        String text = keyboardMessage.getTextInput().getText();
        TextInputStatus textInputStatus = new TextInputStatus();
        textInputStatus.setSecure(4 == keyboardMessage.getKeyboardType());
        textInputStatus.setText(text);
        ResponseUtil.postToMainThread(() -> notifyTextInputStatus(textInputStatus));
    }

    /**
     * Status 0 is the only success. Any other result leaves hidDeviceId at -1, so connectMouse can
     * try again.
     */
    private void handleHidRegistration(RegisterHidDeviceResultMessage registerHidDeviceResultMessage) {
        if (registerHidDeviceResultMessage.getStatus() == 0) {
            hidDeviceId = registerHidDeviceResultMessage.getHidDeviceId();
        }
    }

    private void handleSetNowPlayingClient(SetNowPlayingClientMessage setNowPlayingClientMessage) {
    }

    /**
     * Merges a state update into nowPlaying and playState. A message with only a playback state
     * changes play state alone. Now-playing info or artwork notify media info listeners. A message
     * with none of these clears nowPlaying and sets play state to Idle.
     */
    private void handleSetState(SetStateMessage setStateMessage) {
        if (setStateMessage == null) {
            return;
        }
        if (setStateMessage.hasPlaybackState()) {
            setPlayState(toPlayState(setStateMessage.getPlaybackState()));
        }
        boolean hasUpdate = false;
        if (setStateMessage.hasNowPlayingInfo()) {
            NowPlayingInfoMessage nowPlayingInfo = setStateMessage.getNowPlayingInfo();
            getNowPlaying().setTitle(nowPlayingInfo.getTitle());
            getNowPlaying().setArtist(nowPlayingInfo.getArtist());
            getNowPlaying().setAlbum(nowPlayingInfo.getAlbum());
            // The cast to long drops any fractional part of the duration.
            getNowPlaying().setDuration((long) nowPlayingInfo.getDuration());
            hasUpdate = true;
        }
        // Only the first player item's artwork is used, and it replaces any earlier artwork list.
        if (!setStateMessage.getPlayerInfo().getItemsList().isEmpty()) {
            PlayerItemMessage playerItem = setStateMessage.getPlayerInfo().getItems(0);
            if (playerItem.getArtwork() != null) {
                byte[] data = playerItem.getArtwork().toByteArray();
                if (data != null && data.length != 0) {
                    int width = playerItem.getWidth();
                    int height = playerItem.getHeight();
                    // decodeByteArray returns null for bytes it cannot decode, and the Artwork is
                    // still stored with that null image.
                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Artwork artwork = new Artwork(image, Artwork.ArtworkType.Album_Art, width, height);
                    getNowPlaying().setArtworks(Collections.singletonList(artwork));
                    hasUpdate = true;
                }
            }
        }
        // Play-state listeners were already notified above by setPlayState if the state changed.
        if (hasUpdate) {
            notifyMediaInfoListeners();
        } else if (!setStateMessage.hasPlaybackState()) {
            nowPlaying = null;
            setPlayState(MediaControl.PlayState.Idle);
        }
    }


    private void handleUpdateClient(ClientMessage updateClient) {
    }

    private void handleUpdateContentItem(UpdateContentItemMessage updateContentItemMessage) {
    }

    /**
     * Starts pair-verify. It makes a fresh X25519 key pair from a 32-byte random seed and sends
     * the public key as sequence 1 at step 3. Also called right after pair setup completes, so a
     * new pairing is verified on the same socket.
     */
    private void startVerification() {
        state = ConnectionState.VERIFICATION_STEP_1;
        ephemeralKey = new byte[32];
        verifySeed = SecureRandom.getSeed(32);
        // verifySeed is the private scalar and ephemeralKey the 32-byte public key derived from
        // it; both are needed again in verifyPreviousConnection.
        X25519.generatePublicKey(verifySeed, 0, ephemeralKey, 0);
        byte[] sendBytes = new TlvBuilder()
                .addByte(new TlvType(TlvTag.Sequence.getValue()), (byte) 1)
                .addBytes(new TlvType(TlvTag.PublicKey.getValue()), ephemeralKey)
                .build();
        ByteString payloadByteString = ByteString.copyFrom(sendBytes);

        CryptoPairingMessage cryptoPairingMessage = CryptoPairingMessage.newBuilder()
                .setFlags(0)
                .setRequiresPin(false)
                .setEncrypted(false)
                .setStep(3)
                .setPairingData(payloadByteString)
                .build();
        sendMessage(CryptoPairingProto.cryptoPairingExtension, cryptoPairingMessage, ProtocolOptions.MessageType.CRYPTO_PAIRING_MESSAGE, null, 0, false);
    }

    /**
     * Handles the device's verify reply. It computes the shared secret, decrypts the device's
     * identity, checks it against the stored pairing, and sends the client's signed identity as
     * sequence 3. State moves to VERIFICATION_STEP_2 first, so the next pairing reply reaches
     * setupEncryption. Any failed check calls failVerification, which clears stored credentials
     * and disconnects.
     */
    private void verifyPreviousConnection(byte[] packetData) {
        state = ConnectionState.VERIFICATION_STEP_2;
        TlvParser tlvParser = new TlvParser();
        List<TlvItem> decodedList = tlvParser.parse(packetData);
        TlvItem publicKeyTlvItem = tlvParser.find(decodedList, new TlvType(
                TlvTag.PublicKey.getValue()));
        TlvItem encryptedDataTlvItem = tlvParser.find(decodedList, new TlvType(
                TlvTag.EncryptedData.getValue()));
        if (publicKeyTlvItem == null || encryptedDataTlvItem == null) {
            failVerification(new Error("Error occurred during verification previous connection"));
            return;
        }
        byte[] serverPublicKey = publicKeyTlvItem.getValue();
        // An X25519 public key is always 32 bytes.
        if (serverPublicKey.length != 32) {
            failVerification(new Error("Error occurred during verification previous connection"));
            return;
        }
        byte[] encryptedData = encryptedDataTlvItem.getValue();
        sharedSecret = new byte[32];
        // Kept in a field so that setupEncryption can derive the session keys from it.
        X25519.calculateAgreement(verifySeed, 0, serverPublicKey, 0, sharedSecret, 0);
        byte[] pairInfoSalt = "Pair-Verify-Encrypt-Salt".getBytes();
        byte[] pairInfoInfo = "Pair-Verify-Encrypt-Info".getBytes();
        byte[] pairKey = hkdfDerive(
                sharedSecret,
                pairInfoSalt,
                pairInfoInfo);
        byte[] nonceLabel = "PV-Msg02".getBytes();
        AuthTagDecipher aeadDecipher = new AuthTagDecipher(nonceLabel, pairKey);
        // The device's inner TLV uses label PV-Msg02. The client's reply below uses PV-Msg03 with
        // the same key.
        byte[] decryptedBytes = aeadDecipher.decrypt(encryptedData);
        List<TlvItem> innerDecodedList = tlvParser.parse(decryptedBytes);
        TlvItem usernameTlvItem = tlvParser.find(innerDecodedList, new TlvType(
                TlvTag.Username.getValue()));
        TlvItem signatureTlvItem = tlvParser.find(innerDecodedList, new TlvType(
                TlvTag.Signature.getValue()));
        if (usernameTlvItem == null || signatureTlvItem == null) {
            failVerification(new Error("Error occurred during verification previous connection"));
            return;
        }
        byte[] uuid = usernameTlvItem.getValue();
        AirPlayMRPServiceConfig mrpCfg = (AirPlayMRPServiceConfig) this.serviceConfig;
        // The Username inside must equal the identifier that handlePairSetupStep3 saved during
        // pair setup.
        if (!Arrays.equals(mrpCfg.getUsername(), uuid)) {
            failVerification(new Error("Error occurred during verification previous connection"));
            return;
        }
        byte[] signature = signatureTlvItem.getValue();

        // The device signed its ephemeral key, its identifier and the client's ephemeral key, in
        // that order. The check uses the long-term public key saved at pair setup.
        byte[] deviceSignedData = ByteUtils.concat(serverPublicKey, uuid, ephemeralKey);

        boolean valid = SignatureHelper.verify(
                deviceSignedData,
                signature,
                mrpCfg.getPublicKey());

        if (!valid) {
            failVerification(new Error("Error occurred during verification previous connection"));
            return;
        }
        // The client's signed data mirrors this order: client ephemeral key, pairing UUID, then
        // device ephemeral key.
        byte[] clientSignedData = ByteUtils.concat(ephemeralKey, mrpCfg.getPairingUUID(), serverPublicKey);
        // This seed was saved in sendPairSetupProof, so the signature comes from the same key pair
        // the device accepted at pair setup.
        byte[] seed = mrpCfg.getSeed();
        byte[] clientSignature = new SignatureHelper(seed).sign(clientSignedData);
        byte[] identityTlv = new TlvBuilder()
                .addBytes(new TlvType(TlvTag.Username.getValue()), mrpCfg.getPairingUUID())
                .addBytes(new TlvType(TlvTag.Signature.getValue()), clientSignature)
                .build();
        byte[] replyNonceLabel = "PV-Msg03".getBytes();
        AuthTagCipher aeadCipher = new AuthTagCipher(replyNonceLabel, pairKey);
        byte[] encrypted = aeadCipher.encrypt(identityTlv);
        byte[] sendBytes = new TlvBuilder()
                .addByte(new TlvType(TlvTag.Sequence.getValue()), (byte) 3)
                .addBytes(new TlvType(TlvTag.EncryptedData.getValue()), encrypted)
                .build();
        ByteString payloadByteString = ByteString.copyFrom(sendBytes);

        CryptoPairingMessage cryptoPairingMessage = CryptoPairingMessage.newBuilder()
                .setFlags(0)
                .setStep(3)
                .setEncrypted(false)
                .setRequiresPin(true)
                .setPairingData(payloadByteString)
                .build();
        // Sent unencrypted; encryption starts only when the device replies to this.
        sendMessage(CryptoPairingProto.cryptoPairingExtension, cryptoPairingMessage, ProtocolOptions.MessageType.CRYPTO_PAIRING_MESSAGE, null, 0, false);
    }

    private void registerMessageTypes() {
        messageRegistry.add(DeviceInfoProto.deviceInfoExtension);
        messageRegistry.add(CryptoPairingProto.cryptoPairingExtension);
        messageRegistry.add(SetConnectionStateProto.setConnectionStateExtension);
        messageRegistry.add(ClientUpdatesConfigProto.clientUpdatesConfigExtension);
        messageRegistry.add(RegisterHidDeviceProto.registerHidDeviceExtension);
        messageRegistry.add(RegisterHidDeviceResultProto.registerHidDeviceResultExtension);
        messageRegistry.add(HidEventProto.hidEventExtension);
        messageRegistry.add(KeyboardProto.keyboardExtension);
        messageRegistry.add(WakeDeviceProto.wakeDeviceExtension);
        messageRegistry.add(TextInputProto.textInputExtension);
        messageRegistry.add(SendButtonEventProto.sendButtonEventExtension);
        messageRegistry.add(VirtualTouchProto.virtualTouchExtension);
        messageRegistry.add(SetStateProto.setStateExtension);
        messageRegistry.add(PlaybackQueueRequestProto.playbackQueueRequestExtension);
        messageRegistry.add(SendCommandProto.sendCommandExtension);
        messageRegistry.add(UpdateContentItemProto.updateContentItemExtension);
        messageRegistry.add(SetNowPlayingClientProto.setNowPlayingClientExtension);
        messageRegistry.add(ClientExtensionProto.clientExtension);
    }

    /**
     * Fires at once and then every 5000 ms on the timer's own thread. Sends go through writeFrame,
     * so they still reach the socket thread in order.
     */
    private void startPollTimer() {
        if (pollTimer != null) {
            return;
        }
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendPlaybackQueueRequest();
            }
        }, 0, 5000);
    }

    /**
     * Asks for artwork, now-playing and player updates but not volume, and is sent encrypted.
     */
    private void sendClientUpdatesConfig() {
        ClientUpdatesConfigMessage clientMsg = ClientUpdatesConfigMessage.newBuilder()
                .setArtworkEnabled(true)
                .setNowPlayingEnabled(true)
                .setPlayerEnabled(true)
                .setVolumeEnabled(false)
                .build();
        sendMessage(ClientUpdatesConfigProto.clientUpdatesConfigExtension, clientMsg, ProtocolOptions.MessageType.CLIENT_UPDATES_CONFIG_MESSAGE, null, 0, true);
    }

    /**
     * Tells the device the client is connected; part of the setupEncryption sequence.
     */
    private void sendConnectionState() {
        SetConnectionStateMessage setConnectionStateMsg = SetConnectionStateMessage.newBuilder().setState(ConnectionStateType.Connected).build();
        sendMessage(SetConnectionStateProto.setConnectionStateExtension, setConnectionStateMsg, ProtocolOptions.MessageType.SET_CONNECTION_STATE_MESSAGE, null, 0, true);
    }

    /**
     * First message on a new socket, sent unencrypted with a random unique id. The unique
     * identifier is Arrays.toString of the UUID bytes, a bracketed list of decimal byte values
     * rather than the UUID text.
     */
    private void sendDeviceInfo() {
        DeviceInfoMessage deviceInfoMsg = DeviceInfoMessage.newBuilder()
                .setUniqueIdentifier(Arrays.toString(pairingUuid))
                .setManufacturer("Example Inc")
                .setModel("17C54")
                .setBundleIdentifier("com.example.appletv")
                .setProtocolVersion(1)
                .setAllowsPairing(true)
                .setSupportsSystemPairing(true)
                .build();
        sendMessage(DeviceInfoProto.deviceInfoExtension, deviceInfoMsg, ProtocolOptions.MessageType.DEVICE_INFO_MESSAGE, UUID.randomUUID().toString(), 0, false);
    }

    /**
     * Matches discovered services by this service id and DNS-SD service type.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("AirPlayMRPService", "_mediaremotetv._tcp.local.");
    }

    /**
     * Wraps an extension in a ProtocolOptions envelope of the given type and queues it for
     * writing. A null extension value sends an envelope with only type and identifier.
     * uniqueIdentifier is set only when it is non-null.
     */
    private <T extends Message> void sendMessage(com.google.protobuf.GeneratedMessage.GeneratedExtension<ProtocolOptions, T> extension, T extensionValue, ProtocolOptions.MessageType msgType, String uniqueIdentifier, int identifier, boolean encrypt) {
        ProtocolOptions.Builder builder = ProtocolOptions.newBuilder().setType(msgType).setIdentifier(identifier);
        if (extensionValue != null) {
            builder.setExtension(extension, extensionValue);
        }
        if (uniqueIdentifier != null) {
            builder.setUniqueId(uniqueIdentifier);
        }
        byte[] message = builder.build().toByteArray();
        writeFrame(message, encrypt);
    }

    // Encrypts and writes on the socket's thread, in call order, so the nonce counter follows the
    // order of the frames on the wire whichever thread sends.
    private void writeFrame(byte[] payload, boolean encrypt) {
        AsyncServer.getDefault().post(() -> writeFrameNow(payload, encrypt));
    }

    /**
     * Reads sessionCipher when the task runs, not when it was queued. If the socket was dropped in
     * the meantime, the frame is not written.
     */
    private void writeFrameNow(byte[] payload, boolean encrypt) {
        // When encrypting, the length prefix counts the ciphertext bytes, not the plain payload.
        byte[] data = (sessionCipher != null && encrypt) ? prefixWithLength(sessionCipher.encrypt(payload)) : prefixWithLength(payload);
        if (socket != null) {
            Util.writeAll(socket, data, null);
        }
    }

    /**
     * Requests one queue item starting at position 0 on each poll tick, each with a fresh unique
     * id.
     */
    private void sendPlaybackQueueRequest() {
        PlaybackQueueRequestMessage message = PlaybackQueueRequestMessage.newBuilder()
                .setLength(500d)
                .setTimeout(500d)
                .setStart(0)
                .setNumber(1)
                .build();
        sendMessage(PlaybackQueueRequestProto.playbackQueueRequestExtension,
                message, ProtocolOptions.MessageType.PLAYBACK_QUEUE_REQUEST_MESSAGE,
                UUID.randomUUID().toString(), 0, true);
    }

    /**
     * Registers a HID device with neither touch nor pointer. A successful result message sets
     * hidDeviceId, which touch messages then carry.
     */
    private void sendRegisterHidDevice() {
        HidDescriptorMessage descr = HidDescriptorMessage.newBuilder()
                .setHasTouch(false)
                .setHasPointer(false)
                .setWidth(320.0F)
                .setHeight(282.0F)
                .build();
        RegisterHidDeviceMessage hidDeviceMsg = RegisterHidDeviceMessage.newBuilder()
                .setDeviceDescriptor(descr)
                .build();
        sendMessage(RegisterHidDeviceProto.registerHidDeviceExtension, hidDeviceMsg, ProtocolOptions.MessageType.REGISTER_HID_DEVICE_MESSAGE, null, 0, true);
    }

    /**
     * Equal states are ignored, so listeners only hear actual changes.
     */
    private void setPlayState(MediaControl.PlayState playState) {
        if (this.playState.equals(playState)) {
            return;
        }
        this.playState = playState;
        notifyPlayStateListeners();
    }

    /**
     * Final pair-setup step. It decrypts the device's sequence-6 reply with pairEncryptKey, saves
     * the device's identifier and long-term public key in the config, and goes straight to
     * verification on the same socket. A missing key, empty data, an unparsable TLV or missing
     * items cancel pairing.
     */
    private void handlePairSetupStep3(byte[] encryptedData) {
        if (pairEncryptKey == null || encryptedData == null
                || encryptedData.length == 0) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
            return;
        }
        byte[] nonceLabel = "PS-Msg06".getBytes();
        AuthTagDecipher aeadDecipher = new AuthTagDecipher(nonceLabel, pairEncryptKey);
        byte[] decryptedBytes = aeadDecipher.decrypt(encryptedData);
        TlvParser innerTlvParser = new TlvParser();
        List<TlvItem> innerDecodedList = innerTlvParser.parse(decryptedBytes);
        if (innerDecodedList == null) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
            return;
        }
        TlvItem usernameTlvItem = innerTlvParser.find(innerDecodedList, new TlvType(TlvTag.Username.getValue()));
        TlvItem publicKeyTlvItem = innerTlvParser.find(innerDecodedList, new TlvType(TlvTag.PublicKey.getValue()));
        if (usernameTlvItem == null || publicKeyTlvItem == null) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
            return;
        }
        byte[] username = usernameTlvItem.getValue();
        byte[] publicKey = publicKeyTlvItem.getValue();
        AirPlayMRPServiceConfig mrpCfg = (AirPlayMRPServiceConfig) this.serviceConfig;
        // verifyPreviousConnection later checks the device's identity against these two values.
        mrpCfg.setUsername(username);
        mrpCfg.setPublicKey(publicKey);
        startVerification();
    }

    /**
     * Replaces the SRP library's routines for x, the hashed keys and both evidence values with the
     * local implementations.
     */
    private void initCryptoSession() {
        synchronized (this) {
            srpSession = new SRP6ClientSession();
            srpSession.setXRoutine(new SrpHashFunction());
            srpSession.setHashedKeysRoutine(new SrpKeyGenerator());
            srpSession.setClientEvidenceRoutine(new SrpProofFunction());
            srpSession.setServerEvidenceRoutine(new SrpProofFunction());
        }
    }

    /**
     * Cancelling and nulling the timer lets a later startPollTimer create a new one.
     */
    private void stopPollTimer() {
        if (pollTimer == null) {
            return;
        }
        pollTimer.cancel();
        pollTimer = null;
    }

    // Derives a 32-byte key from the input key material with the given salt and info.
    private byte[] hkdfDerive(byte[] ikm, byte[] salt, byte[] info) {
        // SHA-512 HKDF; every key this class derives comes from here and is 32 bytes long.
        HKDFBytesGenerator hkdfBytesGen = new HKDFBytesGenerator(new SHA512Digest());
        hkdfBytesGen.init(new HKDFParameters(ikm, salt, info));
        byte[] okm = new byte[32];
        hkdfBytesGen.generateBytes(okm, 0, okm.length);
        return okm;
    }

    /**
     * Same effect as cancelPairing but reports through notifyVerificationError. Clearing the
     * pairing UUID makes the next connect run full pair setup.
     */
    private void failVerification(Error error) {
        if (listener != null) {
            ResponseUtil.postToMainThread(() -> notifyVerificationError(error));
        }
        AirPlayMRPServiceConfig config = (AirPlayMRPServiceConfig) serviceConfig;
        config.setUsername(null);
        config.setPairingUUID(null);
        config.setPublicKey(null);
        config.setSeed(null);
        disconnect(error);
    }

    /**
     * Any playback state other than Paused, Playing or Seeking maps to Unknown.
     */
    private static MediaControl.PlayState toPlayState(PlaybackState playbackState) {
        if (playbackState.equals(PlaybackState.Paused)) {
            return MediaControl.PlayState.Paused;
        } else if (playbackState.equals(PlaybackState.Playing)) {
            return MediaControl.PlayState.Playing;
        } else if (playbackState.equals(PlaybackState.Seeking)) {
            return MediaControl.PlayState.Seeking;
        } else {
            return MediaControl.PlayState.Unknown;
        }
    }

    /**
     * Reports the current duration once. The listener is not kept, so later changes are not sent
     * to it.
     */
    public void addDurationListener(MediaControl.DurationListener listener) {
        if (listener == null) {
            return;
        }
        ResponseUtil.notifyListener(listener, getNowPlaying().getDuration());
    }

    /**
     * Reports the current play state once without subscribing; subscribePlayState is what
     * registers for changes.
     */
    public void addPlayStateListener(MediaControl.PlayStateListener listener) {
        if (listener == null) {
            return;
        }
        ResponseUtil.notifyListener(listener, playState);
    }

    public void addPositionListener(MediaControl.PositionListener listener) {
        if (listener == null) {
            return;
        }
        ResponseUtil.notifyListener(listener, getNowPlaying().getPosition());
    }

    /**
     * Back maps to the MENU key, sent as a press and then a release.
     */
    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MENU);
    }

    /**
     * Reports the error on the main thread when a listener exists. It wipes the stored pairing so
     * the next connect starts pair setup again, then disconnects.
     */
    public void cancelPairing(Error error) {
        if (listener != null) {
            ResponseUtil.postToMainThread(() -> notifyPairingError(error));
        }
        AirPlayMRPServiceConfig config = (AirPlayMRPServiceConfig) serviceConfig;
        config.setUsername(null);
        config.setPairingUUID(null);
        config.setPublicKey(null);
        config.setSeed(null);
        disconnect(error);
    }

    public void channelDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN);
    }

    public void channelUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_UP);
    }

    public void click() {
        sendKeyCode(KeyCode.CONFIRM);
    }

    @Override
    public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    /**
     * Returns early only when the socket is open and state is past INITIAL. A plain config is
     * replaced by an AirPlayMRPServiceConfig with the same UUID and listener, so pairing fields
     * can be stored. No stored pairing UUID means full pair setup with a new UUID; otherwise
     * verification with the stored one.
     */
    @Override
    public void connect() {
        if (isConnected()) {
            return;
        }
        if (!(serviceConfig instanceof AirPlayMRPServiceConfig)) {
            ServiceConfig.ServiceConfigListener serviceConfigListener = serviceConfig.getListener();
            serviceConfig = new AirPlayMRPServiceConfig(serviceConfig.getServiceUUID());
            serviceConfig.setListener(serviceConfigListener);
        }
        AirPlayMRPServiceConfig cfg = (AirPlayMRPServiceConfig) serviceConfig;
        if (cfg.getPairingUUID() == null) {
            initCryptoSession();
            pairingUuid = UUID.randomUUID().toString().getBytes();
            // Stored right away, before pairing succeeds; cancelPairing and failVerification clear
            // it again.
            cfg.setPairingUUID(pairingUuid);
            state = ConnectionState.PAIRING;
        } else {
            pairingUuid = cfg.getPairingUUID();
            state = ConnectionState.VERIFICATION_STEP_1;
        }
        int port = getServiceDescription().getPort();
        String ip = getServiceDescription().getIpAddress();
        // Connects asynchronously, and onSocketOpened receives the result.
        AsyncServer.getDefault().connectSocket(ip, port, this::onSocketOpened);
    }

    /**
     * Registers only while no HID id is held.
     */
    public void connectMouse() {
        if (hidDeviceId == -1) {
            sendRegisterHidDevice();
        } else {
            Log.d(ResponseUtil.TAG, "Device has already registered mouse control.");
        }
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * Only forgets the id locally; nothing is sent to the device.
     */
    public void disconnectMouse() {
        hidDeviceId = -1;
    }

    public void displayImage(NowPlayingInfo nowPlayingInfo, DisplayListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN);
    }

    public void fastForward(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.FAST_FORWARD, listener);
    }

    public KeyControl getKeyControl() {
        return this;
    }

    public CapabilityLevel getKeyControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public MediaControl getMediaControl() {
        return this;
    }

    public CapabilityLevel getMediaControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public void getMediaInfo(MediaInfoListener listener) {
        if (listener == null) {
            return;
        }
        ResponseUtil.notifyListener(listener, getNowPlaying());
    }

    public MediaPlayer getMediaPlayer() {
        return this;
    }

    public CapabilityLevel getMediaPlayerCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public MouseControl getMouseControl() {
        return this;
    }

    public CapabilityLevel getMouseControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public PowerControl getPowerControl() {
        return this;
    }

    public CapabilityLevel getPowerControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * Each of the six capability interfaces handled here reports HIGH, and any other class reports
     * NOT_SUPPORTED.
     */
    @Override
    public CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        } else if (clazz.equals(TextInputControl2.class)) {
            return getTextInputControlCapabilityLevel();
        } else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        } else if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        } else if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        } else if (clazz.equals(MediaPlayer.class)) {
            return getMediaPlayerCapabilityLevel();
        } else {
            return CapabilityLevel.NOT_SUPPORTED;
        }
    }

    public TextInputControl2 getTextInputControl() {
        return this;
    }

    public CapabilityLevel getTextInputControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME);
    }

    public void info(ResponseListener<Object> listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void instantReplay(ResponseListener<Object> listener) {

    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Stays true during pairing and verification, since any state past INITIAL counts; the
     * connected notification comes from setupEncryption.
     */
    @Override
    public boolean isConnected() {
        return socket != null && socket.isOpen() &&
                state != ConnectionState.INITIAL;
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT);
    }

    @Override
    protected void registerCapabilities() {
        List<String> capabilityList = new ArrayList<>();
        capabilityList.add("KeyControl.Up");
        capabilityList.add("KeyControl.Down");
        capabilityList.add("KeyControl.Left");
        capabilityList.add("KeyControl.Right");
        capabilityList.add("KeyControl.OK");
        capabilityList.add("KeyControl.Back");
        capabilityList.add("KeyControl.Home");
        capabilityList.add("KeyControl.SendKey");
        capabilityList.add("KeyControl.VolumeMute");
        capabilityList.add("KeyControl.VolumeDown");
        capabilityList.add("KeyControl.VolumeUp");
        capabilityList.add("KeyControl.PowerOff");
        capabilityList.add("KeyControl.ChannelUp");
        capabilityList.add("KeyControl.ChannelDown");
        capabilityList.add("PowerControl.Off");
        capabilityList.add("PowerControl.On");
        capabilityList.add("MediaControl.Play");
        capabilityList.add("MediaControl.Pause");
        capabilityList.add("MediaControl.Seek");
        capabilityList.add("MediaControl.Duration");
        capabilityList.add("MediaControl.PlayState");
        capabilityList.add("MediaControl.PlayState.Subscribe");
        capabilityList.add("MediaControl.PlayState");
        capabilityList.add("MediaControl.Position");
        capabilityList.add("MediaControl.Stop");
        capabilityList.add("MediaControl.FastForward");
        capabilityList.add("MediaControl.Rewind");
        capabilityList.add("MediaPlayer.MetaData.Title");
        capabilityList.add("MediaPlayer.MetaData.Description");
        capabilityList.add("MediaPlayer.MetaData.Thumbnail");
        capabilityList.add("MediaPlayer.MediaInfo.Subscribe");
        capabilityList.add("MediaPlayer.MediaInfo.Get");
        capabilityList.add("TextInputControl.Send");
        capabilityList.add("TextInputControl.Delete");
        capabilityList.add("TextInputControl.Enter");
        capabilityList.add("MouseControl.Click");
        capabilityList.add("MouseControl.Move");
        addCapabilities(capabilityList);
    }

    public void move(PointF pointF) {

    }

    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM);
    }

    public void pause(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PAUSE, listener);
    }

    public void play(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PLAY, listener);
    }

    public void playMedia(NowPlayingInfo nowPlayingInfo, boolean shouldLoop, DisplayListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    /**
     * Power off sends the POWER HID key, while power on sends a wake message.
     */
    @Override
    public void powerOff(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER);
    }

    /**
     * The wake message has no fields set. It is sent with encrypt true, so before setupEncryption
     * it goes out as plain bytes.
     */
    @Override
    public void powerOn(ResponseListener<Object> listener) {
        WakeDeviceMessage msg = WakeDeviceMessage.newBuilder().build();
        sendMessage(WakeDeviceProto.wakeDeviceExtension, msg, ProtocolOptions.MessageType.WAKE_DEVICE_MESSAGE, null, 0, true);
    }

    @Override
    public void powerStatus(ResponseListener<PowerStatus> listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    /**
     * Sends a virtual touch with x in weight, y in bias, rank 1 and count 4. hidDeviceId is sent
     * as it is, -1 when nothing is registered.
     */
    public void release(double x, double y) {
        Measurement measurement = Measurement.newBuilder()
                .setWeight(x)
                .setBias(y)
                .setRank(1)
                .setCount(4)
                .build();
        VirtualTouchMessage virtualTouchMsg = VirtualTouchMessage.newBuilder().setDeviceId(hidDeviceId).setMeasurement(measurement).build();
        sendMessage(VirtualTouchProto.virtualTouchExtension, virtualTouchMsg, ProtocolOptions.MessageType.SEND_VIRTUAL_TOUCH_EVENT_MESSAGE, null, 0, true);
    }

    public void removeDurationListener(MediaControl.DurationListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());

    }

    /**
     * The contains check makes removing a listener that is not there a no-op.
     */
    public void removePlayStateListener(MediaControl.PlayStateListener listener) {
        if (listener == null) {
            return;
        }
        if (!playStateListeners.contains(listener)) {
            return;
        }
        playStateListeners.remove(listener);
    }

    public void removePositionListener(MediaControl.PositionListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void rewind(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.REWIND, listener);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT);
    }

    public void scroll(double dX, double dY) {

    }

    /**
     * Sends a SeekToPlaybackPosition command with the position in milliseconds as given; the
     * listener is never called.
     */
    public void seek(long positionMillis, ResponseListener<Object> listener) {
        SeekOptionsMessage options = SeekOptionsMessage.newBuilder().setPosition(positionMillis).build();
        SendCommandMessage commandMessage = SendCommandMessage.newBuilder().setSeekOptions(options).setCommand(Command.SeekToPlaybackPosition).build();
        sendMessage(SendCommandProto.sendCommandExtension, commandMessage, ProtocolOptions.MessageType.SEND_COMMAND_MESSAGE, UUID.randomUUID().toString(), 0, true);
    }

    /**
     * Sends a Delete action with no text; sendText sends Insert with the text.
     */
    public void sendDelete() {
        TextInputMessage textInputMessage = TextInputMessage.newBuilder().setAction(TextInputMessage.Action.Delete).build();
        sendMessage(TextInputProto.textInputExtension, textInputMessage, ProtocolOptions.MessageType.TEXT_INPUT_MESSAGE, null, 0, true);
    }

    public void sendEnter() {
    }

    /**
     * Sends a press and then a release, each as its own encrypted HID event, so one call is a
     * complete key tap.
     */
    public void sendKeyCode(KeyCode keyCode) {
        sendKeyCode(keyCode, true);
        sendKeyCode(keyCode, false);
    }

    /**
     * Continues pair setup with the user's PIN. It runs SRP steps 1 and 2 using the salt and key
     * saved from the device's first reply, then sends the client public key and proof as sequence
     * 3. After step2 the session is at STEP_2, so the device's next reply goes to
     * sendPairSetupProof.
     */
    @Override
    public void sendPairingKey(String pinCode) {
        // 3072-bit group with SHA-512; the SRP identity is always Pair-Setup.
        SRP6CryptoParams params = SRP6CryptoParams.getInstance(3072, "SHA-512");
        srpSession.step1("Pair-Setup", pinCode);
        try {
            BigInteger salt = BigIntegerUtils.bigIntegerFromBytes(pairSalt);
            BigInteger serverPublic = BigIntegerUtils.bigIntegerFromBytes(serverPublicKey);
            // The argument order is pairSalt, then serverPublicKey.
            SRP6ClientCredentials result = srpSession.step2(params, salt, serverPublic);
            // Left-padded with zeros to exactly 384 bytes, the size of the group.
            byte[] publicKeyBytes = BigIntegers.asUnsignedByteArray(384, result.A);
            if (publicKeyBytes.length != 384) {
                cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                return;
            }
            // Proof padded to 64 bytes, the SHA-512 length.
            byte[] proofBytes = BigIntegers.asUnsignedByteArray(64, result.M1);
            if (proofBytes.length != 64) {
                cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                return;
            }
            byte[] sendBytes = new TlvBuilder()
                    .addByte(new TlvType(TlvTag.Sequence.getValue()), (byte) 3)
                    .addBytes(new TlvType(TlvTag.PublicKey.getValue()), publicKeyBytes)
                    .addBytes(new TlvType(TlvTag.Proof.getValue()), proofBytes)
                    .build();
            ByteString payloadByteString = ByteString.copyFrom(sendBytes);
            CryptoPairingMessage cryptoPairingMessage = CryptoPairingMessage.newBuilder()
                    .setFlags(0)
                    .setPairingData(payloadByteString)
                    .build();
            sendMessage(CryptoPairingProto.cryptoPairingExtension, cryptoPairingMessage, ProtocolOptions.MessageType.CRYPTO_PAIRING_MESSAGE, null, 0, false);
        } catch (SRP6Exception exception) {

            exception.printStackTrace();
            // An SRP failure is printed and cancels pairing with the library's message.
            cancelPairing(new Error(exception.getMessage()));
        }
    }

    /**
     * Sends only the press; sendReleaseKeyCode sends the matching release. The listener is not
     * called.
     */
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKeyCode(keyCode, true);
    }

    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKeyCode(keyCode, false);
    }

    public void sendText(String text) {
        TextInputMessage textInputMessage = TextInputMessage.newBuilder().setAction(TextInputMessage.Action.Insert).setText(text).build();
        sendMessage(TextInputProto.textInputExtension, textInputMessage, ProtocolOptions.MessageType.TEXT_INPUT_MESSAGE, null, 0, true);
    }

    /**
     * Ignores its argument, so pairing always stays PIN_CODE.
     */
    @Override
    public void setPairingType(DeviceService.PairingType pairingType) {
        this.pairingType = DeviceService.PairingType.PIN_CODE;
    }

    public void stop(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.STOP, listener);
    }

    /**
     * Adds each listener once and ignores null. It returns null rather than a subscription, and
     * disconnect empties the list.
     */
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        if (listener != null && !mediaInfoListeners.contains(listener)) {
            mediaInfoListeners.add(listener);
        }
        return null;
    }

    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        if (listener != null && !playStateListeners.contains(listener)) {
            playStateListeners.add(listener);
        }
        return null;
    }

    public ServiceSubscription<TextInputListener> subscribeTextInputStatus(TextInputListener listener) {
        if (listener != null && textInputListeners != null && !textInputListeners.contains(listener)) {
            textInputListeners.add(listener);
        }
        return null;
    }

    /**
     * True once a HID registration has succeeded, until disconnectMouse or disconnect resets the
     * id.
     */
    public boolean touchEnabled() {
        return hidDeviceId != -1;
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP);
    }

    public void volumeDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN);
    }

    public void volumeMute(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE);
    }

    public void volumeUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_UP);
    }

    /**
     * Returns early when there is no socket (none opened, or already dropped), so a failed socket
     * open notifies nobody.
     * Otherwise it drops all session crypto state, listeners, HID registration, buffered bytes and
     * playback info. Stored pairing credentials in the config are kept.
     */
    public void disconnect(Error error) {
        // socket is set to null by this method itself, so a second call, such as from the close
        // callback, returns here.
        if (socket == null) {
            return;
        }
        Log.d(ResponseUtil.TAG, "Attempting to disconnect from " + serviceDescription.getIpAddress());
        if (socket != null) {
            // socket is nulled before close, so the end and close callbacks that call disconnect
            // again return at the first check.
            AsyncSocket closing = socket;
            socket = null;
            closing.close();
        }
        srpSession = null;
        ephemeralKey = null;
        verifySeed = null;
        sharedSecret = null;
        pairSalt = null;
        serverPublicKey = null;
        pairEncryptKey = null;
        textInputListeners.clear();
        mediaInfoListeners.clear();
        playStateListeners.clear();
        sessionCipher = null;
        // INITIAL makes isConnected false. The next connect starts over from whatever the config
        // still holds.
        state = ConnectionState.INITIAL;
        pairingUuid = null;
        connected = false;
        hidDeviceId = -1;
        nowPlaying = null;
        receiveBuffer = new byte[0];
        playState = MediaControl.PlayState.Unknown;
        // Stops the poll so no more queue requests are queued for a closed socket.
        stopPollTimer();
        // The listener hears about it on the main thread, with the error, or null for a plain
        // disconnect.
        ResponseUtil.postToMainThread(() -> notifyDisconnected(error));
    }


    public void displayImage(String url, String mimeType, String title, String description, String iconUrl, DisplayListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    /**
     * Relative move sent as a virtual touch with dX in weight, dY in bias, rank 1 and count 2.
     */
    public void move(double dX, double dY) {
        Measurement measurement = Measurement.newBuilder()
                .setWeight(dX)
                .setBias(dY)
                .setRank(1)
                .setCount(2)
                .build();
        VirtualTouchMessage virtualTouchMsg = VirtualTouchMessage.newBuilder()
                .setDeviceId(hidDeviceId)
                .setMeasurement(measurement)
                .build();
        sendMessage(VirtualTouchProto.virtualTouchExtension, virtualTouchMsg, ProtocolOptions.MessageType.SEND_VIRTUAL_TOUCH_EVENT_MESSAGE, null, 0, true);
    }

    public void playMedia(String url, String mimeType, String title, String description, String iconUrl, boolean shouldLoop, DisplayListener listener) {
        ResponseUtil.sendError(listener, ServiceError.notSupported());
    }

    public void scroll(PointF amount) {
    }

    /**
     * The listener is ignored; the key is sent as a full press and release.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKeyCode(keyCode);
    }

    /**
     * Maps a key code to a HID key and sends its encoded press or release as an encrypted HID
     * event. POWER_ON and WAKE_UP share the wake key, and CONFIRM and ENTER share the select key.
     * Key codes not listed return without sending anything.
     */
    public void sendKeyCode(KeyCode keyCode, boolean pressed) {
        byte[] mData;
        switch (keyCode) {
            case POWER:
                mData = HidKeyCode.POWER.encode(pressed);
                break;
            case KEY_LEFT:
                mData = HidKeyCode.KEY_LEFT.encode(pressed);
                break;
            case KEY_RIGHT:
                mData = HidKeyCode.KEY_RIGHT.encode(pressed);
                break;
            case KEY_UP:
                mData = HidKeyCode.KEY_UP.encode(pressed);
                break;
            case KEY_DOWN:
                mData = HidKeyCode.KEY_DOWN.encode(pressed);
                break;
            case MENU:
                mData = HidKeyCode.MENU.encode(pressed);
                break;
            case PLAY:
                mData = HidKeyCode.PLAY.encode(pressed);
                break;
            case PAUSE:
                mData = HidKeyCode.PAUSE.encode(pressed);
                break;
            case FAST_FORWARD:
                mData = HidKeyCode.FAST_FORWARD.encode(pressed);
                break;
            case REWIND:
                mData = HidKeyCode.REWIND.encode(pressed);
                break;
            case SKIP_FORWARD:
                mData = HidKeyCode.SKIP_FORWARD.encode(pressed);
                break;
            case SKIP_BACKWARD:
                mData = HidKeyCode.SKIP_BACKWARD.encode(pressed);
                break;
            case POWER_ON:
            case WAKE_UP:
                mData = HidKeyCode.WAKE_UP.encode(pressed);
                break;
            case CONFIRM:
            case ENTER:
                mData = HidKeyCode.SELECT.encode(pressed);
                break;
            case VOLUME_DOWN:
                mData = HidKeyCode.VOLUME_DOWN.encode(pressed);
                break;
            case VOLUME_UP:
                mData = HidKeyCode.VOLUME_UP.encode(pressed);
                break;
            case MUTE:
                mData = HidKeyCode.MUTE.encode(pressed);
                break;
            case HOME:
                mData = HidKeyCode.HOME.encode(pressed);
                break;
            case PLAY_PAUSE:
                mData = HidKeyCode.PLAY_PAUSE.encode(pressed);
                break;
            default:
                return;
        }
        ByteString payloadByteString = ByteString.copyFrom(mData);
        HidEventMessage hidEventMsg = HidEventMessage.newBuilder().setPayload(payloadByteString).build();
        sendMessage(HidEventProto.hidEventExtension, hidEventMsg, ProtocolOptions.MessageType.SEND_HID_EVENT_MESSAGE, null, 0, true);
    }

    /**
     * Sends only the release half of the key.
     */
    public void release(KeyCode keyCode) {
        sendReleaseKeyCode(keyCode, null);
    }

    /**
     * Sends a complete press and release of the key.
     */
    public void move(KeyCode keyCode) {
        sendKeyCode(keyCode);
    }
}
