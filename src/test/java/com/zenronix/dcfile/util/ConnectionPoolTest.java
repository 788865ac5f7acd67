/*
 * Tests the FastDFS connection pool against a running tracker and the settings it reads from the
 * client properties. Each pool test starts a FastDfsUtil with a minimum of two connections, works
 * on its pool directly, and closes the util at the end. The tests check the idle list and the
 * nowPoolSize count across checkouts and checkins, across a heart beat run, and across client
 * calls that fail.
 */
package com.zenronix.dcfile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenronix.dcfile.TestSupport;
import com.zenronix.dcfile.exception.DCFileException;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.csource.fastdfs.TrackerServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The FastDFS connection pool, its heart beat, and the settings file it starts from. */
public class ConnectionPoolTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards; the last test uses a
     * file from it as the local source and target.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The pool test below asserts that this setup leaves exactly two open idle connections.
     */
    private static FastDfsUtil startWithTwoConnections() {
        FastDfsUtil fastDfsUtil = new FastDfsUtil();
        fastDfsUtil.setMinPoolSize(2);
        fastDfsUtil.init();
        return fastDfsUtil;
    }

    /**
     * A connection counts as open when its input stream can be fetched; any exception, such as one
     * from a closed socket, counts as closed.
     */
    private static boolean isOpen(TrackerServer server) {
        try {
            return server.getInputStream() != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void settingsAreReadFromTheClientProperties() {
        // The expected values are those in the client properties file on the test classpath, and a
        // key that is not there gives null.
        assertEquals("127.0.0.1:22122", PropertyUtil.getPropertyInstans().getValue("tracker_server"));
        assertEquals("127.0.0.1:7000", PropertyUtil.getPropertyInstans().getValue("redis_cluster_nodes"));
        assertNull(PropertyUtil.getPropertyInstans().getValue("no_such_key"));
    }

    @Test
    public void poolHandsOutTestedConnectionsAndTakesThemBack() throws Exception {
        FastDfsUtil fastDfsUtil = startWithTwoConnections();
        AbConnectionPool pool = fastDfsUtil.getConnectionPool();
        assertEquals(2, pool.getIdleConnectionPool().size());
        assertTrue(pool.getIdleConnectionPool().stream().allMatch(ConnectionPoolTest::isOpen));

        TrackerServer first = pool.checkout();
        TrackerServer second = pool.checkout();
        // Only two connections were idle, yet a third checkout still gives out a distinct
        // connection. Afterwards the idle list is empty and nowPoolSize is 0.
        TrackerServer third = pool.checkout();
        assertNotSame(first, second);
        assertNotSame(second, third);
        assertEquals(0, pool.nowPoolSize);
        assertTrue(pool.getIdleConnectionPool().isEmpty());

        pool.checkin(first);
        pool.checkin(second);
        // With the minimum at 2, the test expects two of the three returned connections to be kept
        // and the third to be closed rather than kept idle.
        pool.checkin(third);
        assertEquals(2, pool.getIdleConnectionPool().size());
        assertEquals(2, pool.nowPoolSize);
        assertFalse(pool.getIdleConnectionPool().contains(third));
        assertFalse(isOpen(third));

        fastDfsUtil.close();
        assertTrue(pool.getIdleConnectionPool().isEmpty());
        assertEquals(0, pool.nowPoolSize);
    }

    @Test
    public void heartBeatDropsDeadIdleConnectionsAndKeepsLiveOnes() throws Exception {
        FastDfsUtil fastDfsUtil = startWithTwoConnections();
        AbConnectionPool pool = fastDfsUtil.getConnectionPool();
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a free local port, which most
        // likely has nothing listening, so the tracker built on it cannot answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TrackerServer dead = new TrackerServer(null, new InetSocketAddress("127.0.0.1", closedPort));
        // With the minimum raised to 3, the checkin keeps the dead connection (3 idle) instead of
        // closing it as the extra one above was.
        pool.setMinPoolSize(3);
        pool.checkin(dead);
        assertEquals(3, pool.nowPoolSize);

        // One check should remove only the dead connection and bring the count from 3 back to 2.
        new HeartBeat(pool).check();
        assertEquals(2, pool.getIdleConnectionPool().size());
        assertFalse(pool.getIdleConnectionPool().contains(dead));
        assertEquals(2, pool.nowPoolSize);
        fastDfsUtil.close();
    }

    @Test
    public void failedCallsCheckTheirConnectionInOnce() throws Exception {
        FastDfsUtil fastDfsUtil = startWithTwoConnections();
        AbConnectionPool pool = fastDfsUtil.getConnectionPool();
        String local = tmp.newFile().getPath();
        String missing = "group1/M00/00/00/none.txt";
        // Each call uses a missing remote path, a malformed id or null lists and must end in
        // DCFileException.
        List<TestSupport.Call> calls = Arrays.asList(
                () -> fastDfsUtil.download(missing, 0, 0),
                () -> fastDfsUtil.download(missing, local + ".out", 0, 0),
                () -> fastDfsUtil.delete(missing),
                () -> fastDfsUtil.batchDelete(Collections.singletonList("bad")),
                () -> fastDfsUtil.batchDelete(null, null),
                () -> fastDfsUtil.append(missing, TestSupport.bytes("x")),
                () -> fastDfsUtil.append(missing, local),
                () -> fastDfsUtil.modify(missing, 0, TestSupport.bytes("x")),
                () -> fastDfsUtil.modify(missing, 0, local));
        for (TestSupport.Call call : calls) {
            // Each call starts after poolClose. The assertion below then expects exactly one idle
            // connection: the one the failed call borrowed and gave back. Zero would mean it was
            // never returned, and two would mean it was returned twice.
            pool.poolClose();
            try {
                call.run();
                fail("expected a DCFileException");
            } catch (DCFileException expected) {
            }
            assertEquals(1, pool.getIdleConnectionPool().size());
        }
        fastDfsUtil.close();
    }
}
