// Stands for the production MongoDB servers (mongo.green/blue.hosts): mongo-java-server with its
// memory backend on localhost, speaking the wire protocol of the 3.12 driver. Args: [port (27017)].
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoLauncher {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB up at localhost:" + port);
        Thread.currentThread().join();
    }
}
