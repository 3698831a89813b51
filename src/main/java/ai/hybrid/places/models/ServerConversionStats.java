/*
 * Coordinates a distributed lookup over RMI. run exports this object under a registry name, calls
 * Utils.runRemoteScript on each configured remote host with a command that starts
 * ClientConversionStats, registers one local client, and waits until every client has registered.
 * It then reads ids from a file line by line, and for each batch of 10000 plus a final partial
 * batch asks every registered client in parallel to check the batch, merging the returned rows
 * into one deduplicated set. At the end the clients are closed and the RMI objects unexported.
 */
package ai.hybrid.places.models;

import com.targetix.config.Config;
import ai.hybrid.reports.Utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class ServerConversionStats implements Server {

    private final static String lookupName = "ClientRegister";
    private static String host;
    private static final int port = 12345;

    static {
        try {
            // The address given to clients is this machine's local address; if it cannot be
            // resolved the JVM exits during class loading.
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            System.out.println(e.getMessage());
            System.exit(0);
        }
    }

    /**
     * Each remote host runs this command, which passes the registry lookup name, this host and the
     * port to the client as arguments.
     */
    private static final String scriptWithParams = "java -cp test/places.jar:test/places-big.jar " + ClientConversionStats.class.getName() + " " +
                                                        lookupName + " " + host + " " + port;
    /**
     * Counts down once per registered client; run sizes it to remote hosts plus one and must
     * create it before any register call arrives.
     */
    private CountDownLatch baseLatch;

    /**
     * Registered clients; additions are synchronized on the list itself.
     */
    private ArrayList<Client> availableCheckers = new ArrayList<>();
    private TaskInfo taskInfo;

    public ServerConversionStats(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    @Override
    public void register(Client checker) throws IOException {
        System.out.println("Register new server");
        synchronized (availableCheckers) {
            availableCheckers.add(checker);
        }
        // The task is handed to the client before the latch counts down, so any client counted as
        // ready has already received taskInfo.
        checker.init(taskInfo);
        baseLatch.countDown();
    }

    public HashSet<List<String>> startSearch(ArrayList<String> vids) throws InterruptedException {
        HashSet<List<String>> uniq = new HashSet<>();
        // One count per client known at call time; each worker counts down in finally, so a
        // failing client still releases the wait.
        final CountDownLatch latch = new CountDownLatch(availableCheckers.size());

        Consumer<Client> consumer = checker ->{

            Thread thread = new Thread(() -> {
                try {
                    ArrayList<String[]> found = checker.check(vids);
                    System.out.println(found.size());
                    // Rows become Lists so the HashSet compares them by content instead of array
                    // identity; the lock is needed because several workers add at once.
                    synchronized (uniq) {
                        found.forEach(row -> uniq.add(Arrays.asList(row)));
                    }
                } catch (
                        RemoteException e) {
                    System.out.println("Client disconnected or unknown error occured");
                } catch (IOException e) {
                    System.out.println("So bad....");
                } finally {
                    latch.countDown();
                }
            });
            // Daemon threads do not keep the JVM alive if a client never answers.
            thread.setDaemon(true);
            thread.start();
        };
        for (Client checker : availableCheckers)
            consumer.accept(checker);

        // If any client is still working after 30 minutes the batch fails, and run's catch block
        // then exits the process.
        if (!latch.await(30, TimeUnit.MINUTES))
            throw new IllegalStateException("Not all clients answered in time");
        System.out.println("Uniq: " + uniq.size());
        return uniq;
    }

    /**
     * Close errors are ignored so one failing client does not stop the others from being closed.
     */
    private void stopAll() {
        for (Client checker: availableCheckers) {
            try {
                checker.close();
            } catch (IOException e) {}
        }
    }

    public static HashSet<List<String>> run(String fileName, TaskInfo taskInfo) throws IOException {
        System.out.println(scriptWithParams);

        HashSet<List<String>> results = new HashSet<>();
        ServerConversionStats server = new ServerConversionStats(taskInfo);
        Registry registry = null;
        try {
            Remote stub = UnicastRemoteObject.exportObject(server, 0);
            registry = LocateRegistry.createRegistry(port);
            registry.bind(lookupName, stub);
            // Comma-separated host list from configuration; each entry gets one client launch.
            String[] remoteHosts = Config.properties.getProperty("reports.remote.hosts").split(",");
            System.out.println("Remote hosts: " + Arrays.toString(remoteHosts));
            // Created before the local register call below, which counts it down; the extra one is
            // for the local client.
            server.baseLatch = new CountDownLatch(remoteHosts.length + 1);
            for (String remoteHost : remoteHosts) {
                System.out.println("Next: " + remoteHost);
                Utils.runRemoteScript(remoteHost, scriptWithParams, false);
            }
            System.out.println("Next: local");
            server.register(new ClientConversionStats());
            System.out.println("Awaiting...");
            // All clients get ten minutes to register, or the process exits with status 1.
            if (!server.baseLatch.await(10, TimeUnit.MINUTES)) {
                System.out.println("Not all clients successfully starts");
                System.exit(1);
            } else {
                System.out.println("All servers connected");
            }
            ArrayList<String> vids = new ArrayList<>();
            AtomicInteger counter = new AtomicInteger();
            Scanner scanner = new Scanner(new File(fileName));
            while (scanner.hasNextLine()) {
                String s = scanner.nextLine();
                vids.add(s);
                // Every 10000 lines the batch is searched and cleared, e.g. 25000 lines give
                // batches of 10000, 10000 and a final 5000.
                if (counter.incrementAndGet() % 10000 == 0) {
                    System.out.println("Next: " + counter.get());
                    results.addAll(server.startSearch(vids));
                    vids.clear();
                }
            }
            scanner.close();
            System.out.println("Last: " + counter.get());
            // The final batch is sent even when empty, such as when the line count is an exact
            // multiple of 10000.
            results.addAll(server.startSearch(vids));
            vids.clear();
        } catch (Exception e) {
            System.out.println("Error occured: " + e.getMessage());
            System.exit(1);
        } finally {
            System.out.println("Stop all");
            server.stopAll();
            // Forced unexport prints whether the server was removed; the registry is unexported
            // too so it stops accepting calls.
            System.out.println("Server: " + UnicastRemoteObject.unexportObject(server, true));
            if (registry != null) UnicastRemoteObject.unexportObject(registry, true);
        }
        return results;
    }
}
