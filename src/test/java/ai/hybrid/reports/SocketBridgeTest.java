/*
 * Connects two SocketBridges over loopback and sends a WorkMessage one way and a ResultMessage
 * back. It checks that every WorkMessage field survives the trip and that closing one side runs
 * the other's close hook. Each received message lands in a one-slot queue that the test polls with
 * a timeout.
 */
package ai.hybrid.reports;

import ai.hybrid.reports.models.Coord;
import ai.hybrid.reports.models.Message;
import ai.hybrid.reports.models.ResultMessage;
import ai.hybrid.reports.models.WorkMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocketBridgeTest {

    @Test
    void workGoesOutResultComesBackAndCloseReachesThePeer() throws Exception {
        // Capacity 1: each side expects exactly one message, and add throws if a second arrives
        // before the test polls.
        ArrayBlockingQueue<Message> atMaster = new ArrayBlockingQueue<>(1);
        ArrayBlockingQueue<Message> atSatellite = new ArrayBlockingQueue<>(1);
        CountDownLatch masterClosed = new CountDownLatch(1);
        // The client socket connects before accept is called; the backlog of 1 holds that
        // connection until then.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket satelliteSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            SocketBridge master = new SocketBridge("master", server.accept(), atMaster::add);
            master.addCloseHook(masterClosed::countDown);
            SocketBridge satellite = new SocketBridge("satellite", satelliteSocket, atSatellite::add);

            // One order key with two coordinates, so the map and list nesting both have to
            // round-trip.
            master.sendMessage(new WorkMessage(26, Collections.singletonMap(-42L,
                    Arrays.asList(new Coord(1, 55.75, 37.62, 150), new Coord(2, 55.76, 37.64, 80.5))),
                    "visitors-1", 1588280400000L, true));
            WorkMessage work = (WorkMessage) atSatellite.poll(10, TimeUnit.SECONDS);
            assertEquals(26, work.precision);
            assertEquals("visitors-1", work.name);
            assertEquals(1588280400000L, work.endTime);
            assertTrue(work.isNeedTs);
            Coord second = work.ordMap.get(-42L).get(1);
            // The second Coord must come back with every field, including the fractional radius
            // 80.5.
            assertEquals("2 55.76 37.64 80.5", second.coordinateId + " " + second.lat + " " + second.lon + " " + second.radius);

            satellite.sendMessage(new ResultMessage("hits-1"));
            assertEquals("hits-1", ((ResultMessage) atMaster.poll(10, TimeUnit.SECONDS)).name);

            // Closing one side must reach the peer, which then runs its close hook.
            satellite.close();
            assertTrue(masterClosed.await(10, TimeUnit.SECONDS));
        }
    }
}
