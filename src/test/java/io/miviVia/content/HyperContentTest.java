/*
 * Builds HyperContent from text, a root chunk, raw bytes and a JumpgateContainer, sends it through
 * its JSON text form and checks that the copy equals it and answers the part lookups the same way.
 * A second test replaces the root-chunk part by its URI and checks that the other part and the
 * part count stay as they were.
 */
package io.miviVia.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONArray;
import io.miviVia.security.JumpgateContainer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class HyperContentTest {
    /**
     * Gives each root chunk a fresh origin ID and a caller-chosen rating, so tests can check the
     * overall content rating.
     */
    private static RootChunk rootChunk(String fileName, ContentRating rating) {
        RootChunk rootChunk = new RootChunk();
        rootChunk.fileName = fileName;
        rootChunk.fileType = FileType.pdf;
        rootChunk.originID = new EndpointID();
        rootChunk.fileContentRating = rating;
        return rootChunk;
    }

    @Test
    void jsonRoundTripKeepsEveryBodyPart() {
        EndpointID endpointID = new EndpointID();
        HyperContent content = new HyperContent("Hello ")
                .add(new BodyPart("world"))
                .add(new BodyPart(rootChunk("report.pdf", ContentRating.PG)))
                .add(new BodyPart("ünïcode".getBytes(StandardCharsets.UTF_8)))
                .add(new BodyPart(new JumpgateContainer(endpointID, "secret", "pw")));

        // Printing with toString(0) and parsing again makes the copy come from text rather than
        // from the live JSON objects.
        JSONArray json = new JSONArray(content.toJSON().toString(0));
        HyperContent copy = HyperContent.fromJSON(json);

        assertEquals(content, copy);
        // Five parts: the constructor's text and the four added ones; getText joins only the two
        // text parts into Hello world.
        assertEquals(5, copy.getBodyParts().size());
        assertEquals("Hello world", copy.getText());
        BodyPart file = copy.getBodyPartByURI("rc");
        assertEquals("report.pdf", file.getRootChunk().fileName);
        assertEquals(List.of(file), copy.getBodyPartsByMIMEType("13"));
        assertEquals(file, copy.getBodyPartByBodyPartID(content.getBodyPartByURI("rc").bodyPartID));
        assertTrue(copy.isRTSData());
        assertArrayEquals("ünïcode".toCharArray(), copy.getRTSDataAsCharArray());
        assertEquals(endpointID, copy.getJumpgateContainer().endpointID);
        assertEquals(ContentRating.PG, copy.getOverallContentRating());
        // createCopy must give a new root chunk object, not share the original's.
        assertNotSame(content.getBodyPartByURI("rc").getRootChunk(), content.createCopy().getBodyPartByURI("rc").getRootChunk());
    }

    @Test
    void replaceByURIReplacesTheNamedPartOnly() {
        HyperContent content = new HyperContent(new BodyPart(rootChunk("a", ContentRating.U))).add(new BodyPart("caption"));
        content.replaceByURI("rc", new BodyPart(rootChunk("b", ContentRating.NC17)));

        assertEquals(2, content.getBodyParts().size());
        assertEquals("b", content.getBodyPartByURI("rc").getRootChunk().fileName);
        assertEquals("caption", content.getText());
        // The overall rating follows the replacement chunk, NC17, not the removed U.
        assertEquals(ContentRating.NC17, content.getOverallContentRating());
    }
}
