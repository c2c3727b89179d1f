package com.calvotro.jewel.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Addresses of the user (account) and sign hosts, and the distribution channel. The hosts are read
 * from the system property calvotro.server, so one setting points the app at another server.
 */
public class CommonApi
{
    private static final String DEFAULT_USER_HOST = "https://user-host.example";
    private static final String DEFAULT_SIGN_HOST = "https://sign-host.example";
    private static final String DEFAULT_CHANNEL = "google";

    // Scheme, host and port of a host, with no trailing slash
    private static String getHostRoot(String defaultHost)
    {
        String host = System.getProperty("calvotro.server", defaultHost);
        while (host.endsWith("/"))
        {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * Base URL of the user (account) service, e.g. https://user-host.example/
     */
    public static String getBaseUserUrl()
    {
        return getHostRoot(DEFAULT_USER_HOST) + "/";
    }

    /**
     * Base URL of the sign (order signing) service, e.g. https://sign-host.example/
     */
    public static String getBaseSignUrl()
    {
        return getHostRoot(DEFAULT_SIGN_HOST) + "/";
    }

    /**
     * The web page on the user host where a user who forgot the password asks for a new one.
     */
    public static String getForgetPwdApi()
    {
        return getBaseUserUrl() + "m/users/password/new?_auth_required=1&_default_nav=1";
    }

    /**
     * The channel the build is distributed through, from the application meta-data CALVOTRO_CHANNEL;
     * "google" when it is not set.
     */
    public static String getChannel(Context context)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get("CALVOTRO_CHANNEL") != null)
            {
                return String.valueOf(metaData.get("CALVOTRO_CHANNEL"));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return DEFAULT_CHANNEL;
    }
}
