package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.Signet;
import io.miviVia.utils.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NetworkMonitor
{
    private static final Logger LOG = Logger.getLogger( NetworkMonitor.class.getSimpleName() );
    private final Object EVALUATION_LOCK = new Object();

    private NetworkMonitor()
    {
        init();
    }

    private void init()
    {
        LOG.log( Level.INFO, "Network Monitor is running" );
        reEvaluateNetwork();
    }

    private static class SingletonHelper
    {
        /**
         * Created on the first getInstance call. Class initialisation makes this happen once, and
         * the constructor runs a first network evaluation.
         */
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static NetworkMonitor getInstance()
    {
        return NetworkMonitor.SingletonHelper.INSTANCE;
    }

    public synchronized void shutdown()
    {
        LOG.log( Level.INFO, "Shutdown" );
    }

    /**
     * A SocketException from any of these checks escapes to the outer catch in reEvaluateNetwork
     * and abandons the whole evaluation, leaving the signet unchanged.
     */
    private boolean isNetworkInterfaceUsable( NetworkInterface networkInterface ) throws SocketException
    {
        if ( !networkInterface.isUp() )
        {
            return false;
        }
        if ( networkInterface.isLoopback() )
        {
            return false;
        }
        if ( networkInterface.isVirtual() )
        {
            return false;
        }
        // On Android point-to-point interfaces count as usable; everywhere else they are rejected.
        return Utils.isAndroid() || !networkInterface.isPointToPoint();
    }

    /**
     * This method will look at the current DECLARED IP addresses in the current endpoint and also scan for them
     * on connected interfaces and update local endpoint.  It will notify the Navigator to flush its network
     * knowledge base temporarily to rebuild it with possibly new endpoint IP addresses.
     * <pre>
     *
     * 1) Enumerate over all usable interfaces.
     * 2) On each interface collect at most 1 IP4 address and at most 1 IP6 address that is not site local,
     *    skipping link local and multicast addresses.
     * 3) selected set of addresses if different to those declared in endpoint are used to update current endpoint.
     * </pre>
     */
    public void reEvaluateNetwork()
    {
        // Serialises evaluations so concurrent calls cannot interleave their scans and signet
        // updates. This lock is separate from the monitor used by shutdown.
        synchronized ( EVALUATION_LOCK )
        {
            LOG.log( Level.FINE, "Re-Evaluate Network" );
            // A set, so an address seen on two interfaces is kept once; its iteration order, and
            // so the list order handed to the signet, is not defined.
            HashSet<InetAddress> selectedAddresses = new HashSet<>();
            try
            {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while ( networkInterfaces.hasMoreElements() )
                {
                    // Get the current interface
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    String displayName = networkInterface.getDisplayName();
                    // Skip to the next interface, if it's not usable
                    if ( !isNetworkInterfaceUsable( networkInterface ) )
                    {
                        LOG.log( Level.FINEST, "Interface {0} isUp={1}, isLoopback={2}, isVirtual={3}, isPointToPoint={4}",
                                new Object[]{ displayName,
                                        networkInterface.isUp(),
                                        networkInterface.isLoopback(),
                                        networkInterface.isVirtual(),
                                        networkInterface.isPointToPoint()
                                } );
                        continue;
                    }
                    // A failure here only drops the rest of this interface's addresses; any
                    // already added stay selected and the next interface is still scanned.
                    try
                    {
                        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                        boolean foundIpV4 = false;
                        boolean foundIpV6 = false;
                        // Stops early once one IPv4 and one IPv6 address are taken, so an
                        // interface contributes at most two addresses.
                        while ( inetAddresses.hasMoreElements() && !( foundIpV4 && foundIpV6 ) )
                        {
                            InetAddress inetAddress = inetAddresses.nextElement();
                            if ( inetAddress.isLinkLocalAddress() || inetAddress.isMulticastAddress() )
                            {
                                continue;
                            }

                            // The check for if was already found 4 or 6 means we are getting only 1 of each
                            if ( inetAddress instanceof Inet4Address )
                            {
                                if ( !foundIpV4 )
                                {
                                    foundIpV4 = true;
                                    selectedAddresses.add( inetAddress );
                                    LOG.log( Level.FINER, "Found {0} on interface {1}", new Object[]{ inetAddress, displayName } );
                                }
                                else
                                {
                                    LOG.log( Level.FINER, "Ignored {0} on interface {1}", new Object[]{ inetAddress, displayName } );
                                }
                                continue;
                            }
                            // Every non-IPv4 address reaches here. Site-local is only excluded for
                            // IPv6; site-local IPv4 addresses are still selected above.
                            if ( !foundIpV6 && !inetAddress.isSiteLocalAddress() )
                            {
                                foundIpV6 = true;
                                selectedAddresses.add( inetAddress );
                                LOG.log( Level.FINER, "Found {0} on interface {1}", new Object[]{ inetAddress, displayName } );
                                continue;
                            }
                            LOG.log( Level.FINER, "Ignored {0} on interface {1}", new Object[]{ inetAddress, displayName } );
                        }
                    }
                    catch ( Exception exception )
                    {
                        // There was a problem iterating addresses
                        LOG.log( Level.WARNING, "There was a fault iterating addresses", exception );
                    }
                }
            }
            catch ( Exception exception )
            {
                // Unable to enumerate the interfaces
                LOG.log( Level.WARNING, "There was a fault iterating network interfaces", exception );
                // Without a complete interface scan the endpoint keeps its previous addresses
                // rather than publishing a partial set.
                return;
            }

            // Get the current endpoint
            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
            // Using the current signet
            Signet oldSignet = myEndpoint.getSignet();
            // Copy to a new signet
            Signet signetCopy = oldSignet.createCopy();
            // Update the address
            if ( signetCopy.setNetworkAddresses( new LinkedList<>( selectedAddresses ) ) )
            {
                // The addresses changed
                if ( selectedAddresses.isEmpty() )
                {
                    LOG.log( Level.FINE, "Addresses changed from {0} to nothing", oldSignet.getNetworkAddresses() );
                }
                else
                {
                    LOG.log( Level.FINE, "Addresses changed from {0} to {1}",
                            new Object[]{ oldSignet.getNetworkAddresses(), signetCopy.getNetworkAddresses() } );
                }

                // Flush the Navigators known hosts
                Navigator.getInstance().flushKnowledgeBase();
                // Update the endpoint's signet
                EndpointFactory.handlePutSignet( myEndpoint.getEndpointID(), signetCopy );
            }
            else
            {
                LOG.log( Level.FINEST, "No change to ip addresses {0}", selectedAddresses );
            }
        }
    }
}
