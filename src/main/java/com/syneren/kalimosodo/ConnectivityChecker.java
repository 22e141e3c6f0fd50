package com.syneren.kalimosodo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells from the device's network interfaces whether a network can be reached.
 */
public class ConnectivityChecker
{
    /**
     * True when some network interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch(SocketException ex)
        {
        }
        return false;
    }

    /**
     * Downloads are allowed whenever a network is available.
     */
    public static boolean isDownloadAllowed()
    {
        return isAvailable();
    }
}
