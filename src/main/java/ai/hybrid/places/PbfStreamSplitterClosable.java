/*
 * Lets the Osmosis PBF stream splitter be used in try-with-resources blocks.
 */
package ai.hybrid.places;

import java.io.DataInputStream;

import org.openstreetmap.osmosis.pbf2.v0_6.impl.PbfStreamSplitter;

public class PbfStreamSplitterClosable extends PbfStreamSplitter implements AutoCloseable {
    public PbfStreamSplitterClosable(DataInputStream pbfStream) {
        super(pbfStream);
    }

    @Override
    public void close() {
        // Closing just calls the inherited release, so leaving the try block triggers it.
        release();
    }
}
