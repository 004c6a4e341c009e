/*
 * Runs the macOS tunnel by launching a helper process and talking to it on two localhost channels:
 * a TCP control socket that carries one JSON object per line, and a UDP data plane that carries
 * raw IPv4 packets. startup records the tunnel address and then init resolves the local host,
 * creates the kqueue event loop, launches the helper, opens the control channel and binds the data
 * plane, in that order. A reader task on the executor turns each control line into a response;
 * lines with an event are handled on another executor thread, and the rest are queued for the
 * single sender waiting under controlCommandLock. When the control connection fails to open or
 * breaks, a restart of the helper and control channel is scheduled one second later, again and
 * again until shutdown clears keepRunning. Inbound datagrams are either answered here as ping
 * replies or handed to the conduit manager, and packets for the host go out to the send port.
 */
package io.miviVia.hyperSpace.service.tun.macOS;

import inet.ipaddr.IPAddress;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.kqueue.KQueueDatagramChannel;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;
import io.miviVia.hyperSpace.service.HyperSpaceConduitManager;
import io.miviVia.hyperSpace.service.tun.InetProtocol;
import io.miviVia.hyperSpace.service.tun.Tun4Packet;
import io.miviVia.hyperSpace.service.tun.Tunnel;
import io.miviVia.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MacOSTunnel implements Tunnel {

    private static final Logger LOG = Logger.getLogger(MacOSTunnel.class.getSimpleName());
    /**
     * Each key names a system property; when the property is unset, the matching default below is
     * used.
     */
    private static final String CONTROL_PORT_KEY = "controlPort";
    private static final int DEFAULT_CONTROL_CHANNEL_PORT = 5500;
    private static final String LOCAL_HOST_NAME_KEY = "localHostName";
    private static final String DEFAULT_LOCAL_HOST_NAME = "localhost";
    private static final String HYPER_SPACE_NETWORK_EXTENSION_KEY = "hyperSpaceNetworkExtension";
    private static final String DEFAULT_HYPER_SPACE_NETWORK_EXTENSION
            = "/Applications/HyperSpace Service.app/Contents/MacOS/HyperSpace Service";
    private static final String DATA_PLANE_SEND_PORT_KEY = "dataPlaneSendPort";
    private static final int DEFAULT_DATA_PLANE_SEND_PORT = 5501;
    /**
     * Applied to both the receive and the send buffer of the UDP channel.
     */
    private static final int UDP_BUFFER_SIZE = 65536;
    private static final int DEFAULT_DATA_PLANE_RECEIVE_PORT = 5502;
    private static final String DATA_PLANE_RECEIVE_PORT_KEY = "dataPlaneReceivePort";
    private Socket controlSocket;
    private BufferedWriter writer;
    private BufferedReader reader;
    /**
     * Set false only by shutdown; the reader loop, scheduled restarts, async events and
     * sendPacketToHost all stop acting once it is false.
     */
    private boolean keepRunning = true;
    private InetAddress localhostAddress;
    /**
     * Runs the control reader loop, async event handling and the delayed restart tasks.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);
    private InetSocketAddress sendSocketAddress;
    /**
     * The UDP channel bound to the receive port; it is also the channel used to write packets to
     * sendSocketAddress.
     */
    Channel channel;
    EventLoopGroup eventLoopGroup;
    private IPAddress tunnelIPAddress;
    private InetAddress myInetAddress;
    private Process networkExtension;

    /**
     * Holds control replies that carry no event, consumed by sendControlCommand; shutdown leaves a
     * shutdown response here.
     */
    private final LinkedBlockingQueue<ControlCommandResponse> responseQueue = new LinkedBlockingQueue<>();
    /**
     * Serializes sendControlCommand so only one command is waiting for a reply at a time.
     */
    private final ReentrantLock controlCommandLock = new ReentrantLock();

    private MacOSTunnel() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that happen once.
     */
    private static class SingletonHelper {

        private static final Tunnel INSTANCE = new MacOSTunnel();
    }

    public static Tunnel getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Must run before the other tunnel methods: it sets tunnelIPAddress, which the start command
     * uses, and myInetAddress, which the ping check compares against.
     */
    @Override
    public void startup(final IPAddress ipAddress) {
        tunnelIPAddress = ipAddress;
        myInetAddress = tunnelIPAddress.toInetAddress();
        init();
    }

    private void init() {
        // If the local host name cannot be resolved, nothing else is set up, so later commands
        // report not ready and sendPacketToHost drops packets.
        try {
            String localHostName = System.getProperty(LOCAL_HOST_NAME_KEY, DEFAULT_LOCAL_HOST_NAME);
            LOG.log(Level.INFO, "Local host name is {0}", localHostName);
            localhostAddress = InetAddress.getByName(localHostName);
        } catch (UnknownHostException e) {
            LOG.log(Level.SEVERE, "Failed to resolved localhost address", e);
            return;
        }
        // Created before setupDataPlane, which binds its channel to this group.
        eventLoopGroup = new KQueueEventLoopGroup();
        startNetworkExtension();
        setupControlChannel();
        setupDataPlane();
    }

    /**
     * Synchronized because it is reached from startup, the restart tasks and the tunnelStopped
     * handler; it launches only while running and only when there is no helper or the last one has
     * exited.
     */
    private synchronized void startNetworkExtension() {
        if (keepRunning && (networkExtension == null || !networkExtension.isAlive())) {
            try {
                String hyperSpaceNetworkExtension = System.getProperty(HYPER_SPACE_NETWORK_EXTENSION_KEY, DEFAULT_HYPER_SPACE_NETWORK_EXTENSION);
                LOG.log(Level.INFO, "HyperSpace Network Extension is {0}", hyperSpaceNetworkExtension);
                // Output is merged and discarded, so the child never blocks on a full pipe; a
                // launch failure is only logged, and the control setup that follows retries.
                networkExtension = new ProcessBuilder(hyperSpaceNetworkExtension).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Fault starting network extension", e);
            }
        }
    }

    /**
     * Always returns a response object instead of throwing: a failed one when the channel is not
     * ready, after a 5 second timeout, or on a write error.
     */
    private ControlCommandResponse sendControlCommand(final ControlCommand controlCommand) {
        try {
            controlCommandLock.lock();
            if (!isControlChannelReady()) {
                LOG.log(Level.INFO, "Can not send controlCommand, not ready [{0}]", controlCommand);
                return ControlCommandResponse.failed("Can not send controlCommand, not ready");
            }
            try {
                LOG.log(Level.FINER, "Sending control command [{0}]", controlCommand);
                responseQueue.clear();
                writer.write(controlCommand.toString());
                writer.newLine();
                writer.flush();
                // Replies come back in the order commands were sent, and the lock allows one
                // outstanding command, so the next queued response belongs to this command; a
                // reply that arrived after an earlier command's 5 second timeout is cleared
                // before sending.
                ControlCommandResponse controlCommandResponse = responseQueue.poll(5, TimeUnit.SECONDS);
                if (controlCommandResponse == null) {
                    controlCommandResponse = ControlCommandResponse.failed("Control command timed out");
                }
                LOG.log(Level.INFO, "Sent [{0}] -> [{1}]", new Object[]{controlCommand, controlCommandResponse});
                return controlCommandResponse;

            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Fault sending control command [{0}]", controlCommand);
                return ControlCommandResponse.failed("Fault sending control command [" + ex.getMessage() + "]");
            }
        } finally {
            controlCommandLock.unlock();
        }
    }

    /**
     * The reader's fault path nulls controlSocket, which is what makes this false after a lost
     * connection.
     */
    private boolean isControlChannelReady() {
        return controlSocket != null && controlSocket.isConnected();
    }

    /**
     * Connects, starts the reader task and then sends the start command; the reader must be
     * running first so the start reply can be consumed.
     */
    private void setupControlChannel() {
        if (!keepRunning) {
            return;
        }
        try {
            // Integer.getInteger falls back to the default when the property is missing or not a
            // number.
            int controlPort = Integer.getInteger(CONTROL_PORT_KEY, DEFAULT_CONTROL_CHANNEL_PORT);
            LOG.log(Level.INFO, "Setting control port to {0}", controlPort);
            // Pauses a second between the helper launch in init or a restart and the connect
            // attempt.
            TimeUnit.SECONDS.sleep(1);
            controlSocket = new Socket(localhostAddress, controlPort);
            writer = new BufferedWriter(new OutputStreamWriter(controlSocket.getOutputStream()));
            reader = new BufferedReader(new InputStreamReader(controlSocket.getInputStream()));
            // One reader task per successful connection; it exits on the first read fault after
            // scheduling a restart.
            executor.submit(() -> {
                boolean faultDetected = false;
                while (keepRunning && !faultDetected) {
                    try {
                        LOG.log(Level.FINEST, "Waiting for controlCommand response ...");
                        String line = reader.readLine();
                        // After shutdown, any line still read is ignored.
                        if (keepRunning) {
                            if (line == null) {
                                LOG.log(Level.INFO, "Control command response is null");
                                throw new IOException("Control connection closed");
                            } else if (!line.isEmpty()) {
                                try {
                                    JSONObject json = new JSONObject(line);
                                    ControlCommandResponse controlResponse = ControlCommandResponse.fromJSON(json);
                                    // Event messages are handed to another thread because
                                    // processAsyncControlMessage sleeps and then calls
                                    // sendControlCommand, whose reply this reader must deliver;
                                    // handling it inline would stall every reply until the 5
                                    // second timeout.
                                    if (controlResponse.event != null) {

                                        executor.submit(() -> {
                                            processAsyncControlMessage(controlResponse);
                                        });

                                    } else {
                                        responseQueue.put(controlResponse);
                                    }
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Fault processing [" + line + "]", ex);
                                }
                            }
                        }
                    } catch (IOException e) {
                        // A closed connection (null line) or read error ends this loop; the socket
                        // and streams are dropped so isControlChannelReady turns false.
                        LOG.log(Level.WARNING, "Failed to read response", e);
                        faultDetected = true;
                        if (controlSocket != null && controlSocket.isConnected()) {
                            try {
                                controlSocket.close();
                                controlSocket = null;
                                writer = null;
                                reader = null;
                            } catch (IOException ex2) {
                            }
                        }
                        if (keepRunning) {
                            LOG.log(Level.INFO, "Attempting to reset hyperSpace network extension ...");
                            // The restart clears stale replies, relaunches the helper if it has
                            // exited and reconnects; a failed reconnect schedules another, so
                            // attempts repeat about every two seconds (1 s delay plus the 1 s
                            // pause).
                            executor.schedule(() -> {
                                if (keepRunning) {
                                    responseQueue.clear();
                                    startNetworkExtension();
                                    setupControlChannel();
                                }
                            }, 1, TimeUnit.SECONDS);
                        }
                    }
                }
                LOG.log(Level.INFO, "Response thread exited");
            });
            sendControlCommand(ControlCommand.start(tunnelIPAddress));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to setup control channel", e);
            if (keepRunning) {
                LOG.log(Level.INFO, "Attempting to reset hyperSpace network extension ...");
                executor.schedule(() -> {
                    if (keepRunning) {
                        responseQueue.clear();
                        startNetworkExtension();
                        setupControlChannel();
                    }
                }, 1, TimeUnit.SECONDS);
            }
        }
    }

    private void processAsyncControlMessage(final ControlCommandResponse controlResponse) {
        LOG.log(Level.INFO, "Async event {0}", controlResponse);
        if (!keepRunning) {
            return;
        }
        try {
            // Waits 6 seconds on this executor thread before acting on the event.
            TimeUnit.SECONDS.sleep(6);
            if (controlResponse.event != null) {
                switch (controlResponse.event) {
                    // Queries the interface name and version and only logs them; when a command
                    // fails, those response fields may be null.
                    case "tunnelStarted" -> {
                        LOG.log(Level.INFO, "tunnelStarted, finish setup");
                        final ControlCommandResponse response1 = sendControlCommand(ControlCommand.getName());
                        final ControlCommandResponse response2 = sendControlCommand(ControlCommand.showVersion());
                        LOG.log(Level.INFO, "Network extension is version {0} and is using tunnel [{1}]",
                                new Object[]{response2.version, response1.interfaceName});
                    }
                    // Relaunches the helper if it has exited and sends the start command again
                    // with the same tunnel address.
                    case "tunnelStopped" -> {
                        LOG.log(Level.WARNING, "tunnelStopped, turning it back on and start it up!!");
                        startNetworkExtension();
                        sendControlCommand(ControlCommand.start(tunnelIPAddress));
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to process async control command response", e);
        }
    }

    /**
     * Receives packets on the receive port and sends to the send port, both on the resolved local
     * host; a failure here is only logged.
     */
    private void setupDataPlane() {
        try {
            final int sendPort = Integer.getInteger(DATA_PLANE_SEND_PORT_KEY, DEFAULT_DATA_PLANE_SEND_PORT);
            LOG.log(Level.INFO, "DataPlane send port is {0}", sendPort);
            sendSocketAddress = new InetSocketAddress(localhostAddress, sendPort);
            final Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(eventLoopGroup)
                    .channel(KQueueDatagramChannel.class)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .option(ChannelOption.SO_RCVBUF, UDP_BUFFER_SIZE)
                    .option(ChannelOption.SO_SNDBUF, UDP_BUFFER_SIZE)
                    .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                        @Override
                        public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
                            LOG.log(Level.SEVERE, "DataPlane exception caught", cause);
                        }


                        @Override
                        protected void channelRead0(final ChannelHandlerContext ctx, final DatagramPacket datagramPacket) throws Exception {
                            // SimpleChannelInboundHandler releases the datagram after channelRead0
                            // returns, so the retain keeps the content usable when the packet is
                            // queued or written later.
                            final Tun4Packet tun4Packet = new Tun4Packet(datagramPacket.content());
                            ReferenceCountUtil.retain(tun4Packet);

                            // Reply to ICMP ping
                            final ByteBuf buf = tun4Packet.content();
                            // IHL counts 32-bit words, so IHL 5 gives 20 bytes and the ICMP type
                            // byte sits at offset 20.
                            final int headerLength = tun4Packet.internetHeaderLength() * 4;
                            // ICMP type 8 is an echo request; every other packet goes to the
                            // conduit manager.
                            if (InetProtocol.ICMP.decimal == tun4Packet.protocol()
                                    && 8 == buf.getUnsignedByte(0 + headerLength)) {

                                InetAddress destination = tun4Packet.destinationAddress();
                                // Only pings addressed to the tunnel's own address are answered
                                // here; pings to other addresses are forwarded.
                                if (destination.equals(myInetAddress)) {

                                    InetAddress source = tun4Packet.sourceAddress();
                                    // Offsets 12 and 16 hold the IPv4 source and destination,
                                    // written here swapped; swapping two 32-bit words leaves the
                                    // IP header checksum valid.
                                    buf.setBytes(12, destination.getAddress());
                                    buf.setBytes(16, source.getAddress());
                                    // Type 0 makes it an echo reply, and the ICMP checksum is
                                    // zeroed so the sum below does not include the old value.
                                    buf.setByte(0 + headerLength, 0);
                                    buf.setShort(2 + headerLength, 0);
                                    int checkSum = 0;
                                    // Sums the ICMP message in 16-bit words from the end of the IP
                                    // header to totalLength; for total 84 and header 20 that is
                                    // offsets 20 to 82, 32 words.
                                    for (int offset = 4 * tun4Packet.internetHeaderLength(); offset < tun4Packet.totalLength(); offset += 2) {
                                        checkSum += buf.getUnsignedShort(offset);
                                    }
                                    // Folds the carry back into the low 16 bits for the
                                    // one's-complement sum, e.g. 0x1FFFE becomes 0xFFFE + 0x1 =
                                    // 0xFFFF. The second fold takes the carry the first can make,
                                    // e.g. 0x2FFFF becomes 0x10001 and then 0x0002.
                                    checkSum = (checkSum & 65535) + (checkSum >> 16);
                                    checkSum = (checkSum & 65535) + (checkSum >> 16);
                                    // The one's complement, kept to 16 bits, is the value written
                                    // into the checksum field.
                                    checkSum = ~ checkSum & 65535;
                                    buf.setShort(2 + headerLength, checkSum);
                                    // The request's own buffer, edited in place, is sent back as
                                    // the reply.
                                    MacOSTunnel.this.sendPacketToHost(buf);
                                    // The sequence number is the 16-bit field at ICMP offset 6,
                                    // read only for the log line.
                                    int sequenceNumber = tun4Packet.content().getUnsignedShort(6 + headerLength);
                                    LOG.log(Level.INFO, "Sending ping reply, sequence number {0}", sequenceNumber);
                                    return;
                                }
                            }
                            // Everything not answered as a ping is passed on to the counterparty.
                            HyperSpaceConduitManager.queuePacketToCounterParty(tun4Packet);
                        }
                    });

            int receivePort = Integer.getInteger(DATA_PLANE_RECEIVE_PORT_KEY, DEFAULT_DATA_PLANE_RECEIVE_PORT);
            LOG.log(Level.INFO, "DataPlane receive port is {0}", receivePort);
            // Blocks until the bind completes; a bind failure is thrown to the catch, leaving
            // channel null so sendPacketToHost drops packets.
            channel = bootstrap.bind(localhostAddress, receivePort).syncUninterruptibly().channel();

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to setup dataPlane", ex);
        }
    }

    @Override
    public String getTunnelInterfaceName() {
        // On failure the error message is returned in place of a name, so callers get a string
        // either way.
        final ControlCommandResponse controlCommandResponse = sendControlCommand(ControlCommand.getName());
        if (controlCommandResponse.success) {
            return controlCommandResponse.interfaceName;
        } else {
            return controlCommandResponse.errorMessage;
        }
    }

    @Override
    public void addRoutes(final List<IPAddress> ipAddresses) {
        // An empty list sends nothing; otherwise the reply is not checked.
        if (!ipAddresses.isEmpty()) {
            sendControlCommand(ControlCommand.addIncludedRoutes(ipAddresses));
        }
    }

    @Override
    public void deleteRoutes(final List<IPAddress> ipAddresses) {
        if (!ipAddresses.isEmpty()) {
            sendControlCommand(ControlCommand.removeIncludedRoutes(ipAddresses));
        }
    }

    @Override
    public void addDNSServers(final List<IPAddress> ipAddresses) {
        // DNS changes are not passed to the helper on this platform; each call is only logged.
        LOG.log(Level.WARNING, "Ignore addDNSServers {0}", ipAddresses);
    }

    @Override
    public void deleteDNSServers(final List<IPAddress> ipAddresses) {
        LOG.log(Level.WARNING, "Ignore deleteDNSServers {0}", ipAddresses);
    }

    @Override
    public void addDNSSearchDomains(final List<String> domains) {
        LOG.log(Level.WARNING, "Ignore addDNSSearchDomains {0}", domains);
    }

    @Override
    public void deleteDNSSearchDomains(final List<String> domains) {
        LOG.log(Level.WARNING, "Ignore deleteDNSSearchDomains {0}", domains);
    }

    /**
     * Sends the packet's content buffer through the overload below.
     */
    @Override
    public synchronized void sendPacketToHost(final Tun4Packet tun4Packet) {
        sendPacketToHost(tun4Packet.content());
    }

    @Override
    public synchronized void sendPacketToHost(final ByteBuf buf) {
        // Drops the buffer without error after shutdown or when the channel is missing or
        // inactive; the void promise means no completion is reported.
        if (keepRunning && channel != null && channel.isActive()) {
            final DatagramPacket replyPacket = new DatagramPacket(buf, sendSocketAddress);
            channel.writeAndFlush(replyPacket, channel.voidPromise());
        }
    }

    @Override
    public synchronized void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Shutting down MacOSTunnel");
            if (eventLoopGroup != null) {
                eventLoopGroup.shutdownGracefully();
            }
            responseQueue.clear();
            // A sender blocked in poll gets this response at once instead of waiting out the 5
            // second timeout.
            responseQueue.add(ControlCommandResponse.shutdown());
            if (controlSocket != null && controlSocket.isConnected()) {
                try {
                    // Closing the socket makes the reader's readLine fail, and with keepRunning
                    // false no restart is scheduled.
                    controlSocket.close();
                } catch (IOException ioe) {
                }
            }
            // Interrupts the reader loop, any sleeping async handler and pending restarts.
            executor.shutdownNow();
        }
    }
}
