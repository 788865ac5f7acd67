/*
 * Integration tests for the file service, running as root with authority control off against live
 * Redis and FastDFS. One service and one FastDFS helper are shared by all tests. Each test gets a
 * fresh top-level directory from makeDir and loses it in removeDir, which also resets the
 * compression switch and work directory that some tests change. Assertions read the service's
 * Redis record for a path (a list) to check stored sizes, file ids and permissions. They also call
 * the FastDFS helper directly to prove that stored objects were deleted.
 */
package com.zenronix.dcfile.service.impl;

import static com.zenronix.dcfile.TestSupport.assertError;
import static com.zenronix.dcfile.TestSupport.bytes;
import static com.zenronix.dcfile.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenronix.dcfile.TestSupport;
import com.zenronix.dcfile.exception.DCFileException;
import com.zenronix.dcfile.exception.ERRORS;
import com.zenronix.dcfile.util.CommonKeys;
import com.zenronix.dcfile.util.FastDfsUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.JedisCluster;

/** The file and directory jobs, as root with authority control off. */
public class DCFileServiceImplTest {

    /**
     * Static and shared with the service, so tests can switch compression on and off and delete
     * stored objects underneath the service's records.
     */
    private static final FastDfsUtil fastDfsUtil = new FastDfsUtil();
    private static DCFileServiceImpl service;
    private static JedisCluster redis;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Absolute path of this test's own directory; it ends in a slash, as every directory path here
     * does.
     */
    private String dir;

    @BeforeClass
    public static void start() throws Exception {
        service = TestSupport.start(fastDfsUtil, null, null);
        redis = service.getRedisUtil().getCluster();
    }

    @Before
    public void makeDir() throws Exception {
        dir = "/" + TestSupport.unique("t") + "/";
        service.makeDir(dir);
    }

    @After
    public void removeDir() throws Exception {
        // Reset before removal because the compression and relative-path tests change these shared
        // settings. Without this, later tests would compress uploads or resolve names against a
        // deleted directory.
        fastDfsUtil.setEnableCompression(false);
        service.changeWorkDir("/");
        service.removeDir(dir, true);
    }

    /**
     * Writes the content to a fresh temporary file and returns its path, which is the input for
     * the by-file upload, append and modify calls.
     */
    private String local(String content) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes(content));
        return file.getPath();
    }

    @Test
    public void startsAsRootWithAuthorityControlOff() {
        assertFalse(service.isUseAuthManager());
        assertEquals(CommonKeys.ROOT_UID, service.getAuthUtil().getUid());
        assertEquals(CommonKeys.ROOT_HOMEPATH, service.getWorkDir());
        // Root's uploads are expected to go to group1.
        assertEquals("group1", service.getAuthUtil().getUploadGroups());
    }

    @Test
    public void refreshRefusesAMissingOrInvalidAuthoritySetting() throws Exception {
        try {
            // The flag must read exactly true or false, as String.valueOf writes it. Upper-case
            // TRUE is refused as invalid, and a missing key gives a Redis command error. The
            // finally puts false back for the other tests.
            redis.set(CommonKeys.KEY_USE_AUTHORITY_MANAGE, "TRUE");
            assertError(ERRORS.ERR_INVALID_ARGUMENT, service::refresh);
            redis.del(CommonKeys.KEY_USE_AUTHORITY_MANAGE);
            assertError(ERRORS.ERR_REDIS_CMD_ERROR, service::refresh);
        } finally {
            redis.set(CommonKeys.KEY_USE_AUTHORITY_MANAGE, "false");
        }
    }

    @Test
    public void uploadsByBuffByFileAndCreateFile() throws Exception {
        String fileId = service.uploadByBuff(dir + "a.txt", bytes("alpha"));
        service.uploadByFile(dir + "b.txt", local("beta"));
        service.createFile(dir + "c.txt", bytes("gamma"));

        // Listings follow creation order, not name order; the sub/, r.txt, f.txt listing below
        // shows the same.
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), service.readDir(dir));
        List<String> record = redis.lrange(dir + "a.txt", 0, -1);
        // Field 3 of a path's record is the stored size, 5 for alpha. Field 6 is the FastDFS file
        // id, and field 7 is 0 for an uncompressed file.
        assertEquals(Arrays.asList("0x0640", "0", "0", "5"), record.subList(0, 4));
        assertEquals(Arrays.asList(fileId, "0"), record.subList(6, 8));
        assertEquals("beta", text(service.readFile(dir + "b.txt")));
        assertEquals("gamma", text(service.readFile(dir + "c.txt")));
    }

    @Test
    public void uploadChecksItsTarget() throws Exception {
        // A target ending in a slash names a directory and is invalid. A missing parent or a
        // missing local source gives no such file, and an existing name gives already exists.
        assertError(ERRORS.ERR_INVALID_ARGUMENT, () -> service.uploadByBuff(dir, bytes("x")));
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> service.uploadByBuff(dir + "none/a.txt", bytes("x")));
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> service.uploadByFile(dir + "a.txt", tmp.getRoot() + "/none"));
        service.uploadByBuff(dir + "a.txt", bytes("x"));
        assertError(ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST, () -> service.uploadByFile(dir + "a.txt", local("y")));

        // A lock:<path> key in Redis marks the path as being written, so the upload must fail with
        // a write conflict. Deleting the key in finally stops it outliving the test.
        redis.set("lock:" + dir + "b.txt", "1");
        try {
            assertError(ERRORS.ERR_WRITE_FILE_CONFLICT, () -> service.uploadByBuff(dir + "b.txt", bytes("x")));
        } finally {
            redis.del("lock:" + dir + "b.txt");
        }
        // None of the refused uploads may leave a record behind.
        assertEquals(Collections.singletonList("a.txt"), service.readDir(dir));
    }

    @Test
    public void relativeNamesResolveAgainstTheWorkDir() throws Exception {
        service.changeWorkDir(dir);
        service.makeDir("sub/");
        // Names without a leading slash resolve against the work directory set above.
        service.uploadByBuff("r.txt", bytes("relative"));
        service.uploadByFile("f.txt", local("from file"));
        service.uploadByBuff(dir + "sub/s.txt", bytes("in sub"));

        assertEquals(Arrays.asList("sub/", "r.txt", "f.txt"), service.readDir(dir));
        assertEquals(Collections.singletonList("s.txt"), service.readDir("sub/"));
        assertEquals("in sub", text(service.readFile("sub/s.txt")));
        assertEquals("relative", text(service.readFile(dir + "r.txt")));
        // A relative name with a directory part is refused for upload, while the absolute form
        // above works.
        assertError(ERRORS.ERR_INVALID_ARGUMENT, () -> service.uploadByBuff("sub/t.txt", bytes("x")));
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> service.changeWorkDir(dir + "none/"));
    }

    @Test
    public void compressedFilesAreInflatedWholeAndRefuseRangesAndWrites() throws Exception {
        // Twelve characters repeated 100 times give 1200 bytes of very repetitive text, so the
        // stored form comes out smaller.
        String content = String.join("", Collections.nCopies(100, "compress me "));
        fastDfsUtil.setEnableCompression(true);
        service.uploadByBuff(dir + "z.txt", bytes(content));
        service.uploadByFile(dir + "y.txt", local(content));
        // Switched off at once so that only these two uploads are compressed; removeDir also
        // resets it in case an upload throws.
        fastDfsUtil.setEnableCompression(false);

        List<String> record = redis.lrange(dir + "z.txt", 0, -1);
        // Field 7 keeps the original length of 1200, while field 3 holds the smaller stored size.
        assertEquals(String.valueOf(content.length()), record.get(7));
        assertTrue(Integer.parseInt(record.get(3)) < content.length());
        assertEquals(content, text(service.readFile(dir + "z.txt")));
        assertEquals(content, text(service.readFile(dir + "y.txt")));
        File out = new File(tmp.getRoot(), "z.out");
        service.downloadToFile(dir + "z.txt", out.getPath(), 0, 0);
        assertEquals(content, text(Files.readAllBytes(out.toPath())));

        // Compressed files can only be read whole, so any nonzero range is invalid. Appends and
        // in-place writes to them fail inside FastDFS.
        assertError(ERRORS.ERR_INVALID_ARGUMENT, () -> service.downloadToBuff(dir + "z.txt", 1, 5));
        assertError(ERRORS.ERR_INVALID_ARGUMENT, () -> service.downloadToFile(dir + "z.txt", out.getPath(), 0, 5));
        assertError(ERRORS.ERR_JAVA_FASTDFS_ERROR, () -> service.appendByBuff(dir + "z.txt", bytes("more")));
        assertError(ERRORS.ERR_JAVA_FASTDFS_ERROR, () -> service.modifyByBuff(dir + "z.txt", 0, bytes("x")));
    }

    @Test
    public void readsByPathWholeAndInRanges() throws Exception {
        String fileId = service.uploadByBuff(dir + "d.txt", bytes("0123456789"));
        // Offset 2 and length 3 of 0123456789 give 234. Length 0 means up to the end, so 0, 0
        // reads everything.
        assertEquals("234", text(service.downloadToBuff(dir + "d.txt", 2, 3)));
        assertEquals("0123456789", text(service.downloadToBuff(dir + "d.txt", 0, 0)));
        assertEquals("0123456789", text(service.readFile(dir + "d.txt")));

        File file = new File(tmp.getRoot(), "named.txt");
        // A plain file path is written as given; offset 5 with length 0 yields the tail 56789.
        service.downloadToFile(dir + "d.txt", file.getPath(), 5, 0);
        assertEquals("56789", text(Files.readAllBytes(file.toPath())));
        File withSlash = tmp.newFolder();
        // A destination ending in a slash is a directory, and the file keeps its own name d.txt
        // inside it.
        service.downloadToFile(dir + "d.txt", withSlash.getPath() + "/", 0, 0);
        assertEquals("0123456789", text(Files.readAllBytes(new File(withSlash, "d.txt").toPath())));
        File withoutSlash = tmp.newFolder();
        // An existing directory without the trailing slash is handled the same way; length 4 keeps
        // 0123.
        service.downloadToFile(dir + "d.txt", withoutSlash.getPath(), 0, 4);
        assertEquals("0123", text(Files.readAllBytes(new File(withoutSlash, "d.txt").toPath())));

        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> service.downloadToBuff(dir + "none.txt", 0, 0));
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> service.downloadToFile(dir + "d.txt", tmp.getRoot() + "/none/", 0, 0));
        // After the stored object behind a live record is deleted, the path still resolves but the
        // download fails inside FastDFS.
        fastDfsUtil.delete(fileId);
        assertError(ERRORS.ERR_JAVA_FASTDFS_ERROR, () -> service.downloadToFile(dir + "d.txt", file.getPath(), 0, 0));
    }

    @Test
    public void readsByFileId() throws Exception {
        String fileId = service.uploadByBuff(dir + "e.txt", bytes("by file id"));
        assertEquals("by file id", text(service.downloadToBuffByFid(fileId, 0, 0)));
        // In the text "by file id", offset 3 and length 4 cover the characters f, i, l and e.
        assertEquals("file", text(service.downloadToBuffByFid(fileId, 3, 4)));
        File file = new File(tmp.getRoot(), "fid.txt");
        service.downloadToFileByFid(fileId, file.getPath(), 0, 0);
        assertEquals("by file id", text(Files.readAllBytes(file.toPath())));
        fastDfsUtil.delete(fileId);
        assertError(ERRORS.ERR_JAVA_FASTDFS_ERROR, () -> service.downloadToFileByFid(fileId, file.getPath(), 0, 0));
    }

    @Test
    public void tellsFilesAndDirectoriesThatExist() throws Exception {
        service.uploadByBuff(dir + "x.txt", bytes("x"));
        assertTrue(service.isExistFile(dir + "x.txt"));
        assertFalse(service.isExistFile(dir + "y.txt"));
        assertTrue(service.isExistDir(dir));
        assertFalse(service.isExistDir(dir + "none/"));
        // Asking whether a file path is a directory gives an invalid argument error, not false.
        assertError(ERRORS.ERR_INVALID_ARGUMENT, () -> service.isExistDir(dir + "x.txt"));
    }

    @Test
    public void appendGrowsAFileAndUploadsAMissingOne() throws Exception {
        // Appending to a missing path uploads it as a new file and returns its group1 id.
        // Appending to an existing file returns null.
        assertTrue(service.appendByBuff(dir + "g.txt", bytes("abc")).startsWith("group1/"));
        assertNull(service.appendByBuff(dir + "g.txt", bytes("def")));
        assertNull(service.appendByFile(dir + "g.txt", local("gh")));

        assertEquals("abcdefgh", text(service.readFile(dir + "g.txt")));
        // The size field after appending 3, 3 and 2 bytes.
        assertEquals("8", redis.lindex(dir + "g.txt", 3));
        service.appendByFile(dir + "h.txt", local("new"));
        assertEquals("new", text(service.readFile(dir + "h.txt")));
    }

    @Test
    public void modifyWritesInPlace() throws Exception {
        service.uploadByBuff(dir + "m.txt", bytes("hello world"));
        // Offset 6 overwrites world with WORLD; the size stays 11 because nothing is written past
        // the end.
        assertNull(service.modifyByBuff(dir + "m.txt", 6, bytes("WORLD")));
        assertEquals("hello WORLD", text(service.readFile(dir + "m.txt")));
        assertEquals("11", redis.lindex(dir + "m.txt", 3));
        service.modifyByFile(dir + "m.txt", 0, local("HELLO"));
        assertEquals("HELLO WORLD", text(service.readFile(dir + "m.txt")));
        // updateFile overwrites from offset 0 without truncating, so J replaces only the H. On a
        // missing path it creates the file.
        service.updateFile(dir + "m.txt", bytes("J"));
        assertEquals("JELLO WORLD", text(service.readFile(dir + "m.txt")));
        service.updateFile(dir + "n.txt", bytes("created"));
        assertEquals("created", text(service.readFile(dir + "n.txt")));
    }

    @Test
    public void deletesOneFileAndBatches() throws Exception {
        String fileId = service.uploadByBuff(dir + "a.txt", bytes("a"));
        service.uploadByBuff(dir + "b.txt", bytes("b"));
        service.uploadByBuff(dir + "c.txt", bytes("c"));

        service.deleteFile(dir + "a.txt");
        assertFalse(service.isExistFile(dir + "a.txt"));
        // Deleting the entry also removes the stored object, so a direct FastDFS download of the
        // old id fails.
        assertError(ERRORS.ERR_JAVA_FASTDFS_ERROR, () -> fastDfsUtil.download(fileId, 0, 0));
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> service.deleteFile(dir + "a.txt"));

        // The missing second name makes the batch fail. b.txt is still listed afterwards, so the
        // first name was not deleted either.
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR,
                () -> service.batchDeleteFile(Arrays.asList(dir + "b.txt", dir + "none.txt")));
        assertEquals(Arrays.asList("b.txt", "c.txt"), service.readDir(dir));
        service.batchDeleteFile(Collections.singletonList(dir + "b.txt"));
        assertEquals(Collections.singletonList("c.txt"), service.readDir(dir));
    }

    @Test
    public void batchDeleteWithoutStopReportsEachBadName() throws Exception {
        service.uploadByBuff(dir + "a.txt", bytes("a"));
        service.uploadByBuff(dir + "b.txt", bytes("b"));

        // This variant carries on past failures and returns one exception per bad name, in input
        // order: first the missing file, then the directory path as invalid. a.txt is still
        // deleted.
        List<DCFileException> errors = service.batchDeleteFileNoStopForExcep(
                Arrays.asList(dir + "a.txt", dir + "none.txt", dir));
        assertEquals(2, errors.size());
        assertEquals(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, errors.get(0).getError());
        assertEquals(ERRORS.ERR_INVALID_ARGUMENT, errors.get(1).getError());
        assertEquals(Collections.singletonList("b.txt"), service.readDir(dir));
        // A batch with no bad names returns an empty list.
        assertTrue(service.batchDeleteFileNoStopForExcep(Collections.singletonList(dir + "b.txt")).isEmpty());
        assertTrue(service.readDir(dir).isEmpty());
    }

    @Test
    public void movesAndCopiesFiles() throws Exception {
        String fileId = service.uploadByBuff(dir + "a.txt", bytes("moving"));
        service.makeDir(dir + "sub/");

        service.moveFile(dir + "a.txt", dir + "sub/m.txt");
        assertFalse(service.isExistFile(dir + "a.txt"));
        // Moving rewrites only the record; field 6 keeps the original file id.
        assertEquals(fileId, redis.lindex(dir + "sub/m.txt", 6));
        assertEquals(Collections.singletonList("m.txt"), service.readDir(dir + "sub/"));

        String copyId = service.copyFile(dir + "sub/m.txt", dir + "c.txt");
        // Copying stores a new object, so the copy has its own file id.
        assertNotEquals(fileId, copyId);
        assertEquals("moving", text(service.readFile(dir + "c.txt")));

        // Neither move nor copy overwrites an existing target. A missing target parent or a
        // missing source gives no such file.
        assertError(ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST, () -> service.moveFile(dir + "c.txt", dir + "sub/m.txt"));
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> service.moveFile(dir + "c.txt", dir + "none/c.txt"));
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> service.moveFile(dir + "none.txt", dir + "d.txt"));
        assertError(ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST, () -> service.copyFile(dir + "c.txt", dir + "sub/m.txt"));
    }

    @Test
    public void queryFileMatchesWildcardsTimesAndLimit() throws Exception {
        service.uploadByBuff(dir + "a.txt", bytes("a"));
        service.uploadByBuff(dir + "b.log", bytes("b"));
        service.makeDir(dir + "sub/");
        service.uploadByBuff(dir + "sub/c.txt", bytes("c"));
        // Times are seconds since the epoch; this one lies 1000 seconds after every upload above.
        String future = String.valueOf(System.currentTimeMillis() / 1000 + 1000);

        // The pattern also matches names in subdirectories, and results are full paths. A limit of
        // 0 means no limit, and 1 keeps only the first match.
        assertEquals(Arrays.asList(dir + "a.txt", dir + "sub/c.txt"), service.queryFile(dir, "*.txt", null, null, 0));
        assertEquals(Collections.singletonList(dir + "a.txt"), service.queryFile(dir, "*.txt", null, null, 1));
        // Passed as the fourth argument, the future time keeps all three entries; passed as the
        // third, it excludes them all. The two arguments therefore act as upper and lower bounds.
        assertEquals(3, service.queryFile(dir, "*", null, future, 0).size());
        assertTrue(service.queryFile(dir, "*", future, null, 0).isEmpty());
        // A relative search root is refused as invalid here.
        assertError(ERRORS.ERR_INVALID_ARGUMENT, () -> service.queryFile("sub/", "*", null, null, 0));
    }

    @Test
    public void makesListsAndRemovesDirectories() throws Exception {
        // Missing parents are created, so x/ exists after making x/y/.
        service.makeDir(dir + "x/y/");
        assertTrue(service.isExistDir(dir + "x/"));
        assertEquals(Collections.singletonList("y/"), service.readDir(dir + "x/"));
        assertError(ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST, () -> service.makeDir(dir + "x/"));
        service.uploadByBuff(dir + "x/1.txt", bytes("1"));
        String fileId = service.uploadByBuff(dir + "x/y/2.txt", bytes("2"));

        // With one number, readDir returns at most that many entries. With two, the first skips
        // entries and the second caps the count, so 1, 1 gives the second entry and 5, 1 gives
        // none.
        assertEquals(Arrays.asList("y/", "1.txt"), service.readDir(dir + "x/", 2));
        assertEquals(Collections.singletonList("1.txt"), service.readDir(dir + "x/", 1, 1));
        assertTrue(service.readDir(dir + "x/", 5, 1).isEmpty());
        assertError(ERRORS.ERR_NO_SUCH_FILE_OR_DIR, () -> service.readDir(dir + "none/"));

        // Without the recursive flag, only an empty directory can be removed.
        assertError(ERRORS.ERR_DIRECTORY_ISNOT_EMPTY, () -> service.removeDir(dir + "x/", false));
        // Even root may not remove the root directory.
        assertError(ERRORS.ERR_PERMISSION_DENIED, () -> service.removeDir("/", true));
        service.makeDir(dir + "empty/");
        service.removeDir(dir + "empty/", false);
        // Recursive removal deletes nested records and their stored objects, as the failed
        // download of 2.txt's id shows.
        service.removeDir(dir + "x/", true);
        assertTrue(service.readDir(dir).isEmpty());
        assertFalse(service.isExistFile(dir + "x/y/2.txt"));
        assertError(ERRORS.ERR_JAVA_FASTDFS_ERROR, () -> fastDfsUtil.download(fileId, 0, 0));
    }
}
