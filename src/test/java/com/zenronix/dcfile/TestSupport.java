/*
 * Test helpers. start wires a service as Example does, optionally logs a user in by handing
 * AuthUtil an encoded password, and holds the authority flag in Redis at the wanted value only
 * around service.init. The other helpers make unique names, convert UTF-8 text and assert which
 * ERRORS code a call throws.
 */
package com.zenronix.dcfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenronix.dcfile.exception.DCFileException;
import com.zenronix.dcfile.exception.ERRORS;
import com.zenronix.dcfile.service.impl.DCFileServiceImpl;
import com.zenronix.dcfile.util.AuthUtil;
import com.zenronix.dcfile.util.CommonKeys;
import com.zenronix.dcfile.util.FastDfsUtil;
import com.zenronix.dcfile.util.RedisUtil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Wires the library as a caller does, against the Redis node and FastDFS that stubs/start.sh starts. */
public final class TestSupport {

    public interface Call {
        void run() throws Exception;
    }

    private TestSupport() {
    }

    /** Starts a service; with a user, authority control is on while it starts and that user logs in. */
    public static DCFileServiceImpl start(FastDfsUtil fastDfsUtil, String user, String password) throws Exception {
        RedisUtil redisUtil = new RedisUtil();
        redisUtil.init();
        AuthUtil authUtil = new AuthUtil();
        authUtil.setRedisUtil(redisUtil);
        if (user != null) {
            authUtil.setAuthUser(user);
            // The configured password is expected in encoded form; AuthUtilTest shows init
            // decoding it back to plain text before logging in.
            authUtil.setAuthPassword(authUtil.encode(password, CommonKeys.PUBLIC_KEY));
        }
        authUtil.init();
        fastDfsUtil.setMinPoolSize(2);
        fastDfsUtil.init();
        DCFileServiceImpl service = new DCFileServiceImpl();
        service.setRedisUtil(redisUtil);
        service.setAuthUtil(authUtil);
        service.setFastDfsUtil(fastDfsUtil);
        // init reads this flag, so the flag is true only while a user's service starts. The
        // finally resets it to false even when init fails, which leaves later services and tests
        // with authority control off.
        redisUtil.getCluster().set(CommonKeys.KEY_USE_AUTHORITY_MANAGE, String.valueOf(user != null));
        try {
            service.init();
        } finally {
            redisUtil.getCluster().set(CommonKeys.KEY_USE_AUTHORITY_MANAGE, "false");
        }
        return service;
    }

    /** A name no other run uses: letters and digits only. */
    public static String unique(String prefix) {
        // The first eight characters of a UUID string are hex digits that come before its first
        // hyphen; for example, prefix t gives t1a2b3c4d.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void assertError(ERRORS expected, Call call) throws Exception {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail("expected " + expected);
        } catch (DCFileException e) {
            assertEquals(expected, e.getError());
        }
    }
}
