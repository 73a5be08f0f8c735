/*
 * Probes a host with an HTTP HEAD request, maps the outcome to a NetworkStatus and logs any result
 * other than NETWORK_FINE. checkNetwork supplies the stable host address from the app's device
 * configuration and passes no explicit timeout.
 */
package com.htc.cs.backup.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConnectivityChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkConnectivityChecker.class);

    /**
     * Result of checkHost; each call returns exactly one value, never null.
     */
    public enum NetworkStatus {
        NETWORK_FINE,
        NO_NETWORK,
        BAD_ADDRESS, // Malformed address string
        NO_HOST, // Unknown host
        NO_ROUTE, // Unreachable
        SOCKET_TIMEOUT,
        OTHER_ISSUE,
    }

    /**
     * Checks the network connection is as expected
     * @return {@code NetworkStatus.NETWORK_FINE} if its OK,
     *         otherwise some member of the enum indicating the problem is returned.
     */
    public static NetworkStatus checkHost(final Context context, final String address, final int timeout) {
        NetworkStatus status = null;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, no connection is attempted and NO_NETWORK is returned.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info != null){

            HttpURLConnection con = null;
            try {
                URL url = new URL(address);

                con = (HttpURLConnection) url.openConnection();
                // A negative timeout, such as the -1 from checkNetwork, keeps the default connect
                // timeout; only connecting is limited, not reading the response.
                if (timeout >= 0) {
                    con.setConnectTimeout(timeout);
                }
                con.setRequestMethod("HEAD");
                con.connect();
                int code = con.getResponseCode();
                String location = con.getHeaderField("Location");
                LOGGER.info("The response code from the test connection is : {}",code);
                LOGGER.info("The location from the test connection is : {}",location);

                // A 302 or 303 counts as not reaching the host and gives NO_ROUTE. Any other code,
                // including errors such as 404 or 500, gives NETWORK_FINE because the server
                // answered.
                if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER) {
                    status = NetworkStatus.NO_ROUTE;
                } else {
                    status = NetworkStatus.NETWORK_FINE;

                }
            } catch (MalformedURLException e) {
                // The specific IOException subclasses are caught before the general one, so each
                // gets its own status and any other I/O failure becomes OTHER_ISSUE.
                status = NetworkStatus.BAD_ADDRESS;
            } catch (UnknownHostException e) {
                status = NetworkStatus.NO_HOST;
            } catch (ConnectException e) {
                status = NetworkStatus.NO_ROUTE;
            } catch (SocketTimeoutException e) {
                status = NetworkStatus.SOCKET_TIMEOUT;
            } catch (IOException e) {
            	LOGGER.error("Exception checking network", e);
                status = NetworkStatus.OTHER_ISSUE;
            } finally {
                // The connection is released whether the probe succeeded or failed.
                if (con != null) {
                    con.disconnect();
                }
            }
        } else {
            status = NetworkStatus.NO_NETWORK;
        }

        if(status != NetworkStatus.NETWORK_FINE) {
            LOGGER.error("Network issue :  {}", status.name());
        }

        return status;
    }

    /**
     * Checks network connectivity to backup infrastructure
     *
     * @param context application context
     * @return the NetworkStatus
     */
    public static NetworkStatus checkNetwork(final Context context) {
        // The configuration is read from the application context, whatever context the caller
        // passed.
        return checkHost(context, DMConfigModelDataBinding.getAppDMConfigModel(context.getApplicationContext())
                .getConfig().getStableHostAddress(), -1);
    }
}
