/*
 * Runs a worker that connects to a master over a socket, takes report work from it and answers
 * with the name each result was saved under. The bridge's input thread passes messages to the
 * handler, which puts work into a small queue and releases a latch on a close message. One worker
 * thread drains the queue, computes each result with Spark through ReportUtils and sends back a
 * ResultMessage. The main thread waits on the latch, then closes the bridge.
 */
package ai.hybrid.reports;

import ai.hybrid.reports.models.CloseMessage;
import ai.hybrid.reports.models.Coord;
import ai.hybrid.reports.models.OkMessage;
import ai.hybrid.reports.models.ResultMessage;
import ai.hybrid.reports.models.WorkMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;

public class Satellite {

    private static final Logger LOG = LogManager.getLogger(Satellite.class);

    public static void main(String[] args) throws IOException {
        LogManager.getRootLogger().setLevel(Level.WARN);
        LogManager.getLogger(ReportUtils.class).setLevel(Level.INFO);
        LogManager.getLogger(SocketBridge.class).setLevel(Level.INFO);
        LOG.setLevel(Level.INFO);

        if (args.length != 2) {
            System.out.println("Use: host port");
            System.exit(1);
        }

        // Kryo runs without reference tracking; memory fraction 0.9 with storage fraction 0.01
        // gives nearly all unified memory to execution and reserves almost none for cached blocks.
        SparkConf sparkConf = new SparkConf().setAppName(CampaignOfflineReportWithMessaging.class.getSimpleName())
                .set("spark.rdd.compress", "true")
                .set("spark.shuffle.compress", "true")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.kryo.referenceTracking", "false")
                .set("spark.ui.showConsoleProgress", "false");
        JavaSparkContext jsc = new JavaSparkContext(sparkConf);

        String host = args[0];
        int port = Integer.parseInt(args[1]);
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port));

        // Holds at most two work messages waiting for the worker thread.
        ArrayBlockingQueue<WorkMessage> workMessages = new ArrayBlockingQueue<>(2);
        final CountDownLatch closeLatch = new CountDownLatch(1);
        // The handler runs on the bridge's input thread, and message types other than work and
        // close are only logged.
        SocketBridge bridge = new SocketBridge("satellite", socket, m -> {
            LOG.info("Satellite received: " + m);
            if (m instanceof WorkMessage) {
                workMessages.add((WorkMessage) m);
            } else if (m instanceof CloseMessage) {
                closeLatch.countDown();
            }
        });
        // If the connection drops or either side closes the bridge, the main thread also stops
        // waiting.
        bridge.addCloseHook(() -> closeLatch.countDown());

        // Queued before the worker starts, telling the master this side is ready for work.
        bridge.sendMessage(new OkMessage());
        Thread worker = new Thread(() -> {
            while (true) {
                try {
                    WorkMessage workMessage = workMessages.take();
                    boolean isNeedTs = workMessage.isNeedTs;
                    long timer = System.currentTimeMillis();
                    int precision = workMessage.precision;
                    long endTime = workMessage.endTime;
                    Map<Long, List<Coord>> ordMap = workMessage.ordMap;
                    // A random suffix keeps results apart: work named "camp" is saved as "camp-"
                    // plus a fresh UUID, so repeated work under one name never reuses a result
                    // name.
                    String uniqName = workMessage.name + "-" + UUID.randomUUID();
                    // Visitors are loaded from the exchange under the work name, reduced with the
                    // order map, precision, end time and timestamp flag, and saved under the
                    // unique name before the master is told.
                    ReportUtils.saveToExchange(
                            ReportUtils.getLocalResult(ReportUtils.loadVisitorsFromExchange(jsc, workMessage.name),
                                    ordMap, precision, endTime, isNeedTs),
                            uniqName);

                    LOG.info("Working time: " + (System.currentTimeMillis() - timer) + "ms");
                    bridge.sendMessage(new ResultMessage(uniqName));
                    LOG.info("Sended");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    // no result will come: end, and the master sees the close frame
                    LOG.error("Work failed", e);
                    bridge.close();
                    break;
                }
            }
        }, "Worker");
        // Daemon, so a worker blocked in take does not keep the JVM alive after main returns.
        worker.setDaemon(true);
        worker.start();
        // Wait for a close message or a closed bridge, at most one hour
        try {
            closeLatch.await(1, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached after a close signal or the timeout; if the bridge already closed itself this
        // only reruns its hooks, and counting down a released latch has no effect.
        bridge.close();
    }
}
