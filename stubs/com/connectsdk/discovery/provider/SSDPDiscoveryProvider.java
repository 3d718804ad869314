// Stand-in for the Connect SDK's SSDPDiscoveryProvider: sends an M-SEARCH for each filter's search target over UDP multicast and reads the answers.
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSDPDiscoveryProvider extends DiscoveryProvider {
    private static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 1900);
    private static final long SEARCH_INTERVAL_MS = 5000;
    /** A service not answering for this long is reported lost. */
    private static final long EXPIRY_MS = 3 * SEARCH_INTERVAL_MS;

    private Thread thread;
    private MulticastSocket socket;
    private final Map<String, ServiceDescription> found = new HashMap<>();
    private final Map<String, Long> lastSeen = new HashMap<>();

    @Override
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::run, "ssdp-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        found.clear();
        lastSeen.clear();
    }

    private void run() {
        try (MulticastSocket s = new MulticastSocket(null)) {
            InetAddress bind = bindAddress();
            s.bind(new InetSocketAddress(bind, 0));
            if (bind != null) {
                s.setNetworkInterface(NetworkInterface.getByInetAddress(bind));
            }
            s.setSoTimeout(500);
            synchronized (this) {
                if (thread != Thread.currentThread()) {
                    return;
                }
                socket = s;
            }
            long nextSearch = 0;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()) {
                if (System.currentTimeMillis() >= nextSearch) {
                    search(s);
                    expire();
                    nextSearch = System.currentTimeMillis() + SEARCH_INTERVAL_MS;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                answer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getAddress());
            }
        } catch (IOException e) {
            if (!Thread.currentThread().isInterrupted()) {
                failed(e);
            }
        }
    }

    private void search(MulticastSocket s) throws IOException {
        for (DiscoveryFilter filter : filters) {
            byte[] message = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\nST: " + filter.getServiceFilter() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(message, message.length, GROUP));
        }
    }

    private void answer(String message, InetAddress source) {
        Map<String, String> headers = new HashMap<>();
        String[] lines = message.split("\r\n");
        if (!lines[0].startsWith("HTTP/1.1 200")) {
            return;
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        String usn = headers.get("USN");
        String location = headers.get("LOCATION");
        DiscoveryFilter filter = filterFor(headers.get("ST"));
        if (filter == null || usn == null) {
            return;
        }
        synchronized (this) {
            lastSeen.put(usn, System.currentTimeMillis());
            if (found.containsKey(usn)) {
                return;
            }
        }
        URI uri = location == null ? null : URI.create(location);
        String host = uri != null && uri.getHost() != null ? uri.getHost() : source.getHostAddress();
        ServiceDescription description = new ServiceDescription(filter.getServiceId(), usn, host,
                uri != null ? uri.getPort() : 0);
        if (location != null) {
            readDeviceDescription(location, description);
        }
        synchronized (this) {
            if (thread == null) {
                return;
            }
            found.put(usn, description);
        }
        serviceFound(description);
    }

    /** Friendly and model name from the UPnP device description at LOCATION, if it answers. */
    private static void readDeviceDescription(String location, ServiceDescription description) {
        try {
            URLConnection connection = new URL(location).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            try (InputStream in = connection.getInputStream()) {
                String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                description.setFriendlyName(tag(xml, "friendlyName"));
                description.setModelName(tag(xml, "modelName"));
            }
        } catch (IOException | IllegalArgumentException ignored) {
            // names stay unset; the device is still listed under its address
        }
    }

    /**
     * This stub reads only the first friendlyName and modelName element by regex, while the
     * Connect SDK parses the whole device description as XML.
     */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private void expire() {
        long now = System.currentTimeMillis();
        List<ServiceDescription> lost = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Long> entry = it.next();
                if (now - entry.getValue() > EXPIRY_MS) {
                    it.remove();
                    ServiceDescription description = found.remove(entry.getKey());
                    if (description != null) {
                        lost.add(description);
                    }
                }
            }
        }
        for (ServiceDescription description : lost) {
            serviceLost(description);
        }
    }
}
