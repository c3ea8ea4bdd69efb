/*
 * Buffers URL arrays and file-path arrays from loader-processing threads in two unbounded queues.
 * Each poll cycle drains a limited number of arrays from each queue and turns them into
 * jar/version records through JarVersionExtractor. It sends those records through the
 * DataSenderService. After a failed send, or when the auth timestamp passes the stored one, every
 * jar known so far is sent again.
 */
package java.com.chronon.apm.jarinfo;

import java.com.chronon.apm.collectors.DataCollector;
import java.com.chronon.apm.connection.DataSenderService;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues collected jar locations and sends their version information after each poll cycle.
 */
public class JarInfoCollectorService extends DataCollector {

    /**
     * At most this many arrays are taken from each queue per cycle; the rest wait for later
     * cycles.
     */
    public static final int DRAIN_LIMIT = 80;

    private final BlockingQueue<URL[]> urlsQueue = new LinkedBlockingQueue<URL[]>();

    private final BlockingQueue<String[]> filePathsQueue = new LinkedBlockingQueue<String[]>();

    private final JarVersionExtractor versionExtractor = new JarVersionExtractor();
    private volatile long lastSendAllTimeStamp;

    private volatile boolean failedSend;

    public void addUrls(final URL[] urls) {
        if (urls != null && urls.length > 0) {
            urlsQueue.offer(urls);
        }
    }

    public void addFilePaths(final String[] filePaths) {
        if (filePaths != null && filePaths.length > 0) {
            filePathsQueue.offer(filePaths);
        }
    }

    @Override
    public boolean afterPollCycle(final DataSenderService dataSenderService) {
        // When true, previously known jars are resent along with any new ones.
        boolean sendExisting = dataSenderService.getAuthService().getAuthTimeStamp() > lastSendAllTimeStamp
                || failedSend;

        List<URL[]> urls = new ArrayList<URL[]>(DRAIN_LIMIT);
        urlsQueue.drainTo(urls, DRAIN_LIMIT);

        List<String[]> strings = new ArrayList<String[]>(DRAIN_LIMIT);
        filePathsQueue.drainTo(strings, DRAIN_LIMIT);

        if (sendExisting) {
            lastSendAllTimeStamp = System.nanoTime();
        }

        List<JarInfo> jarInfos = versionExtractor.processModuleData(urls, strings, sendExisting);

        boolean success = true;
        if (!jarInfos.isEmpty()) {
            success = dataSenderService.sendModules(jarInfos);
        }

        // Returns true when the send failed, which makes the next cycle resend everything.
        failedSend = !success;
        return failedSend;
    }

    @Override
    protected void pollCycle() {
        // NOOP
    }
}
