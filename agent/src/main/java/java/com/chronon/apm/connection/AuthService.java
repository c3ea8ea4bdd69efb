/*
 * Obtains an auth token on a background daemon thread and hands it to senders; getAuthToken
 * returns null until that thread succeeds. The thread waits 8 s on its first pass, then up to 10 ×
 * 4 s for the environment port. It then picks a data server and requests the token, sleeping 5 s
 * and retrying until a token arrives. Fields are volatile because the worker thread writes them
 * while sender threads read them.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.EnvironmentInfo;
import java.com.chronon.apm.Log;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.utils.APMThreadFactory;

import javax.annotation.CheckForNull;

public class AuthService {
    private final AppID appId;
    @CheckForNull
    private volatile String authToken = null;
    /**
     * System.nanoTime of the latest fetch attempt, set even when that attempt returned null. It is
     * only meaningful for elapsed-time comparisons, not as a wall-clock time.
     */
    private volatile long authTimeStamp = 0;

    @CheckForNull
    private volatile Thread authThread;

    public AuthService(AppID appID) {
        this.appId = appID;
    }

    void initAuth() {
        // Starts a thread only when none is running. The thread clears authThread itself on exit,
        // so a later call can start another.
        if (authThread == null || !authThread.isAlive()) {
            authThread = new APMThreadFactory("Network Authentication Service").newThread(new Runnable() {
                @Override
                public void run() {
                    Log.logger.trace("Starting Authetication thread");
                    try {
                        fetchAuthToken();
                    } catch (InterruptedException e) {
                        Log.logger.warn(Thread.currentThread().getName() + ' ' + e.getCause());
                    }
                    authThread = null;
                }
            });
            authThread.setDaemon(true);
            authThread.start();
        }
    }

    private void fetchAuthToken() throws InterruptedException {
        boolean initial = true;
        while (true) {
            EnvironmentInfo environmentInfo = ServiceManager.INSTANCE.getEnvironmentService().getEnvironmentInfo();

            if (initial) {
                initial = false;
                // wait once before the first connection attempt
                Thread.sleep(8000);
            }

            int portWaitCounter = 0;
            // Waits at most 10 × 4 s = 40 s per pass, then carries on even if the port is still
            // unset.
            while (!environmentInfo.portIsSet() && portWaitCounter < 10) {
                portWaitCounter++;
                Thread.sleep(4000);
            }

            // Without a reachable data server, no token request is made and the loop retries after
            // 5 s.
            if (!DataServerSelectionService.setDataServerIfNeeded(NetworkConnector.useSSL, NetworkConnector
                    .proxy != null)) {
                Thread.sleep(5000);
                continue;
            }

            authToken = NetworkConnector.fetchInitialAuthToken(appId, environmentInfo);
            this.authTimeStamp = System.nanoTime();
            if (authToken == null) {
                Thread.sleep(5000);
            } else {
                Log.logger.info("Received Auth Token");
                return;
            }
        }
    }

    @CheckForNull
    String getAuthToken() {
        return authToken;
    }

    public long getAuthTimeStamp() {
        return this.authTimeStamp;
    }

    /**
     * Nulling authThread first makes initAuth start a new thread even if the old one is still
     * alive.
     */
    void resetAuthToken() {
        authToken = null;
        authThread = null;
        initAuth();
    }
}
