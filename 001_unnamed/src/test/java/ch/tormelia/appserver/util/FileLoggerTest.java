/*
 * Checks FileLogger's in-memory tail: after each of 250 messages the newest one is last, and from
 * message 99 on the tail holds exactly 100 entries starting with message i-99.
 */
package ch.tormelia.appserver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class FileLoggerTest {
    @Test
    void theTailHoldsTheLastHundredMessagesOldestFirst() {
        FileLogger log = new FileLogger();
        // once round the ring of 100 and more, the tail is read after every message
        for (int i = 0; i < 250; i++) {
            log.message("line " + i);
            Vector tail = log.getLogTail();
            assertTrue(((String) tail.lastElement()).endsWith("line " + i));
            if (i >= 99) {
                assertEquals(100, tail.size());
                assertTrue(((String) tail.firstElement()).endsWith("line " + (i - 99)));
            }
        }
    }
}
