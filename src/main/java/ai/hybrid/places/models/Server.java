/*
 * RMI remote contract for registering a Client; registration can throw IOException.
 */
package ai.hybrid.places.models;

import java.io.IOException;
import java.rmi.Remote;

public interface Server extends Remote {
    void register(Client checker) throws IOException;
}
