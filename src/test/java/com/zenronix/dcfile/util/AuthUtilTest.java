/*
 * Integration tests of users, groups and permissions. start builds a root service with authority
 * control off, a fresh pair of groups and three users with unique names. owner and mate share the
 * first group, and other sits in the second. Each user then gets a service started with authority
 * control on and logged in as that user. Tests act through those services or through AuthUtil
 * directly and check results against the user and group records in Redis. cleanUp removes the
 * users' home directories before deleting the users and groups.
 */
package com.zenronix.dcfile.util;

import static com.zenronix.dcfile.TestSupport.assertError;
import static com.zenronix.dcfile.TestSupport.bytes;
import static com.zenronix.dcfile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenronix.dcfile.TestSupport;
import com.zenronix.dcfile.exception.ERRORS;
import com.zenronix.dcfile.service.impl.DCFileServiceImpl;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.JedisCluster;

/**
 * Users, groups, attributes and permissions: root administers with authority control off, and
 * three users made with userAdd log in to services started with authority control on.
 */
public class AuthUtilTest {

    private static DCFileServiceImpl root;
    private static AuthUtil rootAuth;
    private static JedisCluster redis;
    private static String group;
    private static String otherGroup;
    private static String owner;
    private static String mate;
    private static String other;
    private static DCFileServiceImpl ownerService;
    private static DCFileServiceImpl mateService;
    private static DCFileServiceImpl otherService;

    @BeforeClass
    public static void start() throws Exception {
        root = TestSupport.start(new FastDfsUtil(), null, null);
        rootAuth = root.getAuthUtil();
        redis = root.getRedisUtil().getCluster();
        // Unique names let reruns against the same Redis avoid the already-exist errors for users
        // and groups.
        group = TestSupport.unique("g");
        otherGroup = TestSupport.unique("g");
        owner = TestSupport.unique("owner");
        mate = TestSupport.unique("mate");
        other = TestSupport.unique("other");
        rootAuth.groupAdd(group);
        rootAuth.groupAdd(otherGroup);
        // owner uploads to groups ga and gb; the other two use group1.
        rootAuth.userAdd(owner, "ownerpw", group, "ga,gb");
        rootAuth.userAdd(mate, "matepw", group, "group1");
        rootAuth.userAdd(other, "otherpw", otherGroup, "group1");
        // Each user gets its own FastDfsUtil and service, logged in through TestSupport.start.
        ownerService = TestSupport.start(new FastDfsUtil(), owner, "ownerpw");
        mateService = TestSupport.start(new FastDfsUtil(), mate, "matepw");
        otherService = TestSupport.start(new FastDfsUtil(), other, "otherpw");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        for (String user : new String[] {owner, mate, other}) {
            // Each user's home /<name>/ is removed as root before the user record is deleted.
            root.removeDir("/" + user + "/", true);
            rootAuth.userDel(user);
        }
        rootAuth.groupDel(group);
        rootAuth.groupDel(otherGroup);
    }

    /**
     * An AuthUtil with no configured user, on root's Redis client, used for direct Login calls.
     */
    private static AuthUtil freshAuth() throws Exception {
        AuthUtil auth = new AuthUtil();
        auth.setRedisUtil(root.getRedisUtil());
        auth.init();
        return auth;
    }

    /**
     * Reads the uid straight from the user's info hash in Redis, to compare with what the code
     * reports.
     */
    private static String uid(String user) {
        return redis.hget("user:" + user + ":info", "uid");
    }

    @Test
    public void startsWithAuthorityControlAsTheConfiguredUser() {
        assertTrue(ownerService.isUseAuthManager());
        assertEquals(uid(owner), String.valueOf(ownerService.getAuthUtil().getUid()));
        assertEquals(group, ownerService.getAuthUtil().getGroupName());
        // A logged-in user starts in their home directory, not at root.
        assertEquals("/" + owner + "/", ownerService.getWorkDir());
    }

    @Test
    public void configuredPasswordIsDecodedForLogin() throws Exception {
        AuthUtil auth = new AuthUtil();
        auth.setRedisUtil(root.getRedisUtil());
        auth.setAuthUser(CommonKeys.ROOT);
        // Encoded with the public key, the configured password is decoded by init. The login
        // succeeds only if root's stored password on the test Redis is root123.
        auth.setAuthPassword(auth.encode("root123", CommonKeys.PUBLIC_KEY));
        auth.init();
        assertEquals("root123", auth.getAuthPassword());
        auth.Login(auth.getAuthUser(), auth.getAuthPassword());
        assertEquals(CommonKeys.ROOT_UID, auth.getUid());
    }

    @Test
    public void storedPasswordsRoundTripAndWrongOnesAreRefused() throws Exception {
        // Stored passwords are the plain text encoded with the private key.
        assertEquals(rootAuth.encode("ownerpw", CommonKeys.PRIVATE_KEY), redis.hget("user:" + owner + ":info", "password"));
        AuthUtil auth = freshAuth();
        // A wrong password and an unknown user give different errors.
        assertError(ERRORS.ERR_AUTH_LOGIN_ERROR, () -> auth.Login(owner, "wrongpw"));
        assertError(ERRORS.ERR_USER_NOT_EXIST, () -> auth.Login(owner + "x", "ownerpw"));
        auth.Login(owner, "ownerpw");
        assertEquals("ga,gb", auth.getUploadGroups());
    }

    @Test
    public void uploadsGoToTheUsersGroupsInTurn() throws Exception {
        String home = "/" + owner + "/";
        // The first three characters of a file id name the storage group, here ga/ or gb/.
        String first = ownerService.uploadByBuff(home + "r1.txt", bytes("1")).substring(0, 3);
        String second = ownerService.uploadByBuff(home + "r2.txt", bytes("2")).substring(0, 3);
        String third = ownerService.uploadByBuff(home + "r3.txt", bytes("3")).substring(0, 3);
        // The first two uploads land in different groups and the third returns to the first, so
        // the two groups are used alternately.
        assertEquals(new HashSet<>(Arrays.asList("ga/", "gb/")), new HashSet<>(Arrays.asList(first, second)));
        assertEquals(first, third);
        // mate shares owner's group and may read in owner's home.
        assertEquals("2", text(mateService.readFile(home + "r2.txt")));
    }

    @Test
    public void ownerGroupAndOthersGetTheirOwnPermissionBits() throws Exception {
        String dir = "/" + owner + "/" + TestSupport.unique("p") + "/";
        ownerService.makeDir(dir);
        String fileId = ownerService.uploadByBuff(dir + "f.txt", bytes("private"));

        // With the permission a new upload gets, mate (in owner's group) may read f.txt but not
        // append to it. other may not read, add, delete or remove anything here.
        assertEquals("private", text(mateService.readFile(dir + "f.txt")));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> mateService.appendByBuff(dir + "f.txt", bytes("x")));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> otherService.readFile(dir + "f.txt"));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> otherService.uploadByBuff(dir + "o.txt", bytes("x")));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> otherService.deleteFile(dir + "f.txt"));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> otherService.removeDir(dir, true));
        // Reading by file id is refused to mate, even though mate may read the same file by path.
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> mateService.downloadToBuffByFid(fileId, 0, 0));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> mateService.downloadToFileByFid(fileId, "/tmp/f.txt", 0, 0));

        // After 0x666 is set on the file, other may both read it and append to it.
        ownerService.getAuthUtil().ChangeFileAttributes(dir + "f.txt", null, null, 0x666);
        assertEquals("private", text(otherService.readFile(dir + "f.txt")));
        otherService.appendByBuff(dir + "f.txt", bytes("!"));
        assertEquals("private!", text(ownerService.readFile(dir + "f.txt")));

        // Setting 0x750 on the directory alone, not recursively, lets mate (in owner's group)
        // enter it but not other.
        ownerService.getAuthUtil().ChangeDirAttributes(dir, null, null, 0x750, false);
        mateService.changeWorkDir(dir);
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> otherService.changeWorkDir(dir));
        // Write access to the file still does not let other change its attributes.
        assertError(ERRORS.ERR_PERMISSION_DENIED,
                () -> otherService.getAuthUtil().ChangeFileAttributes(dir + "f.txt", null, null, 0x777));
    }

    @Test
    public void onlyRootAdministers() throws Exception {
        AuthUtil auth = ownerService.getAuthUtil();
        // A non-root user may not add or delete groups, add users, or change another user's
        // password or upload groups.
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> auth.groupAdd(TestSupport.unique("g")));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> auth.groupDel(group));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> auth.userAdd(TestSupport.unique("u"), "pw", group, ""));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> auth.alterPassword(mate, "newpw"));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> auth.alterUserUpGroups(owner, "group1"));
        // Nor may a non-root user hand a path to another owner, even when the path is their own
        // home.
        assertError(ERRORS.ERR_PERMISSION_DENIED,
                () -> auth.ChangeFileAttributes("/" + owner + "/", mate, null, 0x751));
        // A user may change their own password; it is reset to the same value so later tests can
        // still log in.
        auth.alterPassword(owner, "ownerpw");
        // Root itself may not delete the user CommonKeys.ROOT or rename the group of that name.
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> rootAuth.userDel(CommonKeys.ROOT));
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> rootAuth.groupMod(CommonKeys.ROOT, "x"));
    }

    @Test
    public void rootManagesGroups() throws Exception {
        String name = TestSupport.unique("g");
        String renamed = TestSupport.unique("g");
        rootAuth.groupAdd(name);
        // A group's record is a plain string key holding its gid.
        String gid = redis.get("group:" + name + ":info");
        // queryGroup returns exactly this JSON text, with a space after each comma.
        assertEquals("{\"gid\":\"" + gid + "\", \"group\":\"" + name + "\"}", rootAuth.queryGroup(name));
        assertTrue(rootAuth.queryAllGroup().contains("{\"gid\":\"" + gid + "\", \"group\":\"" + name + "\"}"));
        assertTrue(rootAuth.queryAllGroupName().contains("\"" + name + "\""));
        assertError(ERRORS.ERR_GROUP_ALREADY_EXIST, () -> rootAuth.groupAdd(name));

        // Renaming keeps the gid: the old name is gone, and the gid now maps to the new name.
        rootAuth.groupMod(name, renamed);
        assertError(ERRORS.ERR_GROUP_NOT_EXIST, () -> rootAuth.queryGroup(name));
        assertEquals(renamed, rootAuth.getGroupByGid(Integer.parseInt(gid)));
        rootAuth.groupDel(renamed);
        assertError(ERRORS.ERR_GROUP_NOT_EXIST, () -> rootAuth.queryGroup(renamed));
        assertFalse(rootAuth.queryAllGroupName().contains("\"" + renamed + "\""));
    }

    @Test
    public void rootManagesUsers() throws Exception {
        String user = TestSupport.unique("u");
        String renamed = TestSupport.unique("u");
        String home = "/" + TestSupport.unique("h") + "/home/";
        rootAuth.userAdd(user, "firstpw", group, "group1");
        String uid = uid(user);
        // A new user's home path defaults to /<name>/.
        assertEquals("{\"uid\":\"" + uid + "\", \"username\":\"" + user + "\", \"group\":\"" + group
                + "\", \"homepath\":\"/" + user + "/\", \"upgroups\":\"group1\"}", rootAuth.queryUser(user));
        assertTrue(rootAuth.queryAllUser().contains("\"username\":\"" + user + "\""));
        assertTrue(rootAuth.queryAllUserName().contains("\"" + user + "\""));
        assertError(ERRORS.ERR_USER_ALREADY_EXIST, () -> rootAuth.userAdd(user, "pw", group, ""));

        // Renaming keeps the uid, as getUserByUid shows.
        rootAuth.alterUserName(user, renamed);
        assertEquals(renamed, rootAuth.getUserByUid(Integer.parseInt(uid)));
        rootAuth.alterPassword(renamed, "secondpw");
        rootAuth.alterUserGroup(renamed, otherGroup);
        rootAuth.alterUserHomepath(renamed, home);
        rootAuth.alterUserUpGroups(renamed, "ga");
        assertEquals("{\"uid\":\"" + uid + "\", \"username\":\"" + renamed + "\", \"group\":\"" + otherGroup
                + "\", \"homepath\":\"" + home + "\", \"upgroups\":\"ga\"}", rootAuth.queryUser(renamed));
        // The new home path has a record whose field 1 is the user's uid.
        assertEquals(uid, redis.lindex(home, 1));

        // A fresh login picks up the new home and group from Redis.
        AuthUtil auth = freshAuth();
        auth.Login(renamed, "secondpw");
        assertEquals(home, auth.getHomePath());
        assertEquals(otherGroup, auth.getGroupName());

        rootAuth.userDel(renamed);
        assertError(ERRORS.ERR_USER_NOT_EXIST, () -> rootAuth.queryUser(renamed));
        // Cuts the home down to its top directory. For /habcd1234/home/, the second slash is at
        // index 10, so this removes /habcd1234/. The old /<user>/ home is removed as well.
        root.removeDir(home.substring(0, home.indexOf('/', 1) + 1), true);
        root.removeDir("/" + user + "/", true);
    }

    @Test
    public void fileAttributesAreReadAndChangedRecursively() throws Exception {
        String dir = "/" + owner + "/" + TestSupport.unique("a") + "/";
        // makeDir creates the parent dir/ along with sub/.
        ownerService.makeDir(dir + "sub/");
        ownerService.uploadByBuff(dir + "sub/f.txt", bytes("f"));
        // A fresh upload reports its owner, the owner's group and permission 0x0640.
        assertEquals("{\"username\":\"" + owner + "\", \"group\":\"" + group + "\", \"permission\":\"0x0640\"}",
                rootAuth.queryFileAttributes(dir + "sub/f.txt"));

        // The recursive change sets owner, group and permission on the directory, its subdirectory
        // and the file. Directories report the value with a leading 1, as 0x1700, and files report
        // it without.
        rootAuth.ChangeDirAttributes(dir, mate, otherGroup, 0x700, true);
        assertEquals("{\"username\":\"" + mate + "\", \"group\":\"" + otherGroup + "\", \"permission\":\"0x0700\"}",
                rootAuth.queryFileAttributes(dir + "sub/f.txt"));
        assertEquals("{\"username\":\"" + mate + "\", \"group\":\"" + otherGroup + "\", \"permission\":\"0x1700\"}",
                rootAuth.queryFileAttributes(dir + "sub/"));
        assertEquals("{\"username\":\"" + mate + "\", \"group\":\"" + otherGroup + "\", \"permission\":\"0x1700\"}",
                rootAuth.queryFileAttributes(dir));
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> rootAuth.queryFileAttributes(dir + "none"));
        // Setting 0x1000 on a directory is refused as invalid.
        assertError(ERRORS.ERR_INVALID_ARGUMENT, () -> rootAuth.ChangeFileAttributes(dir, null, null, 0x1000));
    }
}
