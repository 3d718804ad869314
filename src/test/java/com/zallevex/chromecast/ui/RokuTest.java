package com.zallevex.chromecast.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;
import com.zallevex.chromecast.R;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Roku answering SSDP on loopback is listed, and a tap opens its sister app's store page. */
@RunWith(RobolectricTestRunner.class)
public class RokuTest {
    private MulticastSocket ssdp;
    private HttpServer description;

    /** Answers roku:ecp searches with a description at 127.0.0.2, so the Roku is a device of its own. */
    private void startRoku() throws Exception {
        description = HttpServer.create(new InetSocketAddress("127.0.0.2", 8060), 0);
        description.createContext("/", exchange -> {
            byte[] body = "<root><device><friendlyName>Stand-in Roku</friendlyName></device></root>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        description.start();
        ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(1900));
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            byte[] answer = ("HTTP/1.1 200 OK\r\nST: roku:ecp\r\nUSN: uuid:roku:ecp:standin\r\n"
                    + "LOCATION: http://127.0.0.2:8060/\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            while (!ssdp.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    ssdp.receive(packet);
                    if (new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).contains("ST: roku:ecp")) {
                        ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (Exception closed) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopRoku() {
        if (ssdp != null) {
            ssdp.close();
        }
        if (description != null) {
            description.stop(0);
        }
    }

    @Test
    public void rokuOpensSisterAppStoreLink() throws Exception {
        ComponentName store = new ComponentName("com.android.vending", "Store");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, market);
        startRoku();

        AppDriver app = new AppDriver();
        app.click(R.id.btn_device_list);
        AppDriver.await("the Roku in the list", 15000, () -> app.pickerRow("Stand-in Roku") != null);
        app.pickerRow("Stand-in Roku").performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.zallevex.rokie", started.getDataString());
    }
}
