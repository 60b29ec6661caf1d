/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation), which
 * searches with SSDP, reads each answering device's description and keeps the registry. Its
 * configuration here reads descriptions over HttpURLConnection (jUPnP's own HTTP transport needs
 * Jetty 9/10, not served), serves no local devices, and takes a loopback interface too when the
 * setting org.jupnp.network.useInterfaces names it (jUPnP skips loopback).
 */
package org.teleal.cling;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.OutgoingDatagramMessage;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.discovery.OutgoingSearchRequest;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.AbstractStreamClient;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.SwitchableRouter;

public class UpnpServiceImpl implements UpnpService {

    private final org.jupnp.UpnpServiceImpl upnp = new org.jupnp.UpnpServiceImpl(new LanConfiguration());

    public UpnpServiceImpl() {
        // as in Cling, nothing is searched until a search is asked for
        upnp.activate(new org.jupnp.UpnpServiceImpl.Config() {
            public boolean initialSearchEnabled() {
                return false;
            }

            public Class<? extends Annotation> annotationType() {
                return org.jupnp.UpnpServiceImpl.Config.class;
            }
        });
    }

    private final Registry registry = new Registry() {
        private final Map<RegistryListener, org.jupnp.registry.RegistryListener> bridges = new ConcurrentHashMap<>();

        public void addListener(final RegistryListener l) {
            org.jupnp.registry.RegistryListener bridge = new org.jupnp.registry.DefaultRegistryListener() {
                public void remoteDeviceDiscoveryStarted(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice d) {
                    l.remoteDeviceDiscoveryStarted(registry, new RemoteDevice(d));
                }

                public void remoteDeviceDiscoveryFailed(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice d, Exception ex) {
                    l.remoteDeviceDiscoveryFailed(registry, new RemoteDevice(d), ex);
                }

                public void remoteDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice d) {
                    l.remoteDeviceAdded(registry, new RemoteDevice(d));
                }

                public void remoteDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice d) {
                    l.remoteDeviceRemoved(registry, new RemoteDevice(d));
                }

                public void localDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice d) {
                    l.localDeviceAdded(registry, new LocalDevice(d));
                }

                public void localDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.LocalDevice d) {
                    l.localDeviceRemoved(registry, new LocalDevice(d));
                }
            };
            if (bridges.putIfAbsent(l, bridge) == null) {
                upnp.getRegistry().addListener(bridge);
            }
        }

        public void removeListener(RegistryListener l) {
            org.jupnp.registry.RegistryListener bridge = bridges.remove(l);
            if (bridge != null) {
                upnp.getRegistry().removeListener(bridge);
            }
        }

        public void removeAllRemoteDevices() {
            upnp.getRegistry().removeAllRemoteDevices();
        }
    };

    private final ControlPoint controlPoint = new ControlPoint() {
        public void search() {
            upnp.getControlPoint().search();
        }

        /** jUPnP's M-SEARCH for all devices, sent to the host's SSDP port instead of the multicast group. */
        public void search(final String host) {
            // Cling's ControlPoint has no search by host. This one queues a unicast M-SEARCH for
            // all devices, with an MX of 2, on jUPnP's async executor, so the call returns before
            // anything is sent and the caller gets no sign of failure.
            upnp.getConfiguration().getAsyncProtocolExecutor().execute(() -> {
                try {
                    OutgoingSearchRequest all = new OutgoingSearchRequest(new STAllHeader(), 2);
                    OutgoingDatagramMessage<UpnpRequest> toHost = new OutgoingDatagramMessage<UpnpRequest>(
                            all.getOperation(), InetAddress.getByName(host), all.getDestinationPort()) {
                    };
                    toHost.getHeaders().putAll(all.getHeaders());
                    upnp.getRouter().send(toHost);
                } catch (Exception e) {
                    // no such host or no network: nothing is found
                }
            });
        }
    };

    private final SwitchableRouter router = () -> {
        try {
            return upnp.getRouter().enable();
        } catch (Exception e) {
            return false;
        }
    };

    public Registry getRegistry() {
        return registry;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public Router getRouter() {
        return router;
    }

    public void shutdown() {
        upnp.shutdown();
    }

    static class LanConfiguration extends DefaultUpnpServiceConfiguration {
        LanConfiguration() {
            // jUPnP refuses to start when it sees android.os.Build unless told not to check
            super(0, 0, false);
        }

        @Override
        public StreamClient createStreamClient() {
            return new UrlStreamClient(new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) {
            });
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return null;
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    return super.isUsableNetworkInterface(iface)
                            || iface.isLoopback() && iface.isUp() && useInterfaces.contains(iface.getName());
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                    return super.isUsableAddress(iface, address) || address instanceof Inet4Address
                            && address.isLoopbackAddress() && useInterfaces.contains(iface.getName());
                }
            };
        }
    }

    /** jUPnP's HTTP client side (descriptions) over HttpURLConnection. */
    static class UrlStreamClient extends AbstractStreamClient<StreamClientConfiguration, HttpURLConnection> {
        private final StreamClientConfiguration configuration;

        UrlStreamClient(StreamClientConfiguration configuration) {
            this.configuration = configuration;
        }

        public StreamClientConfiguration getConfiguration() {
            return configuration;
        }

        public void stop() {
        }

        @Override
        protected HttpURLConnection createRequest(StreamRequestMessage request) {
            try {
                HttpURLConnection http = (HttpURLConnection) request.getUri().toURL().openConnection();
                http.setRequestMethod(request.getOperation().getHttpMethodName());
                http.setConnectTimeout(configuration.getTimeoutSeconds() * 1000);
                http.setReadTimeout(configuration.getTimeoutSeconds() * 1000);
                for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        http.addRequestProperty(header.getKey(), value);
                    }
                }
                return http;
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        protected Callable<StreamResponseMessage> createCallable(StreamRequestMessage request, HttpURLConnection http) {
            return () -> {
                if (request.hasBody()) {
                    http.setDoOutput(true);
                    try (OutputStream out = http.getOutputStream()) {
                        out.write(request.getBodyBytes());
                    }
                }
                int status = http.getResponseCode();
                StreamResponseMessage response = new StreamResponseMessage(new UpnpResponse(status, http.getResponseMessage()));
                UpnpHeaders headers = new UpnpHeaders();
                for (Map.Entry<String, List<String>> header : http.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
                response.setHeaders(headers);
                try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    response.setBodyCharacters(body.toByteArray());
                }
                return response;
            };
        }

        @Override
        protected void abort(HttpURLConnection http) {
            http.disconnect();
        }

        @Override
        protected boolean logExecutionException(Throwable t) {
            return false;
        }
    }
}
