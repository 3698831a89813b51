/*
 * Carries Message objects both ways over one socket, using two daemon threads that the constructor
 * starts. Outgoing messages pass through a bounded queue to the output thread, which writes each
 * as a length-prefixed Snappy frame; the input thread reads such frames, deserializes them and
 * hands each to the handler. Closing sets a shared volatile flag, makes the output thread send a
 * -1 frame and close the socket, and runs the registered hooks on the caller's thread.
 */
package ai.hybrid.reports;

import ai.hybrid.reports.models.Message;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Consumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xerial.snappy.Snappy;

public class SocketBridge implements Closeable {

    private static final Logger LOG = LogManager.getLogger(SocketBridge.class);

    private String name;
    private Socket socket;
    private Consumer<Message> handler;
    private DataInputStream is;
    private DataOutputStream os;
    /**
     * Up to ten messages wait to be written, and sendMessage blocks while it is full.
     */
    private ArrayBlockingQueue<Message> outQ = new ArrayBlockingQueue<>(10);
    private Thread inT;
    private Thread outT;
    /**
     * Read by both handler threads, so a close made anywhere stops both loops.
     */
    private volatile boolean isClosed = false;
    /**
     * Run in the order added, on the thread calling close, each time close is called.
     */
    private ArrayList<Runnable> hooks = new ArrayList<>();

    public SocketBridge(String name, Socket socket, Consumer<Message> handler) throws IOException {
        this.name = name;
        this.socket = socket;
        this.handler = handler;
        is = new DataInputStream(socket.getInputStream());
        os = new DataOutputStream(socket.getOutputStream());
        inT = new Thread(inputHandler, "Input handler[" + name + "]");
        inT.setDaemon(true);
        inT.start();
        outT = new Thread(outputHandler, "Output handler[" + name + "]");
        outT.setDaemon(true);
        outT.start();
    }

    /**
     * On interrupt the message is not queued and the interrupt flag is set again for the caller.
     */
    public void sendMessage(Message message) {
        try {
            outQ.put(message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public void addCloseHook(Runnable r) {
        hooks.add(r);
    }

    @Override
    public void close() {
        // The flag is set before the interrupt so the output thread, after writing the -1 frame,
        // leaves its loop instead of taking again.
        isClosed = true;
        if (outT.isAlive()) {
            outT.interrupt();
        }
        hooks.forEach(r -> r.run());
    }

    // Frames are a length prefix followed by Snappy-compressed bytes; a length of -1 means the peer is closing
    private final Runnable inputHandler = () -> {
        try {
            int len = 0;
            byte[] bytes;
            // A slow handler delays reading of the next frame, since it runs on this thread.
            while (!isClosed && -1 != (len = is.readInt())) {
                bytes = new byte[len];
                is.readFully(bytes);
                bytes = Snappy.uncompress(bytes);
                Message message = MessageDeserializer.deserialize(bytes);
                if (message != null) {
                    handler.accept(message);
                } else {
                    LOG.warn("Unknown message type");
                }
            }
            // Only a -1 from the peer closes from here; a loop ended by a local close has nothing
            // more to do.
            if (len == -1) {
                LOG.info("Initialize close[" + name + "]");
                close();
            }
        } catch (IOException e) {
            // After a local close the output thread closes the socket, which makes a pending read
            // fail; that failure is expected and not reported.
            if (!isClosed) {
                e.printStackTrace();
                close();
            }
        }
    };

    private final Runnable outputHandler = () -> {
        while (!isClosed) {
            try {
                Message message = outQ.take();
                byte[] bytes = Snappy.compress(message.serialize());
                // The compressed length goes first so the reader knows how many bytes to read
                // fully; flushing sends the whole frame at once.
                os.writeInt(bytes.length);
                os.write(bytes);
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // The loop ends after this because close sets the flag.
                close();
            } catch (InterruptedException e) {
                // Messages still waiting in the queue at this point are never sent.
                LOG.info("Interrupt out stream[" + name + "]");
                // Tell the peer that this side is closing
                try {
                    os.writeInt(-1);
                    os.flush();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // the socket and its streams go with the output side; a read still blocked on them ends
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    };
}
