/*
 * Builds the Redis, authority and FastDFS helpers by hand, injects them into the file service and
 * calls init on each only after its setters. It then runs a short session: it clears and recreates
 * a directory, uploads two byte buffers, prints the listing and the storage id returned for the
 * second upload, and reads the first file back.
 */
import com.zenronix.dcfile.service.impl.DCFileServiceImpl;
import com.zenronix.dcfile.util.AuthUtil;
import com.zenronix.dcfile.util.FastDfsUtil;
import com.zenronix.dcfile.util.RedisUtil;

import java.nio.charset.StandardCharsets;

/**
 * Wires the library the way a caller does, then makes a directory, uploads two files, lists the
 * directory and reads one file back through FastDFS.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        RedisUtil redisUtil = new RedisUtil();
        redisUtil.init();

        AuthUtil authUtil = new AuthUtil();
        authUtil.setRedisUtil(redisUtil);
        authUtil.init();

        FastDfsUtil fastDfsUtil = new FastDfsUtil();
        fastDfsUtil.init();

        DCFileServiceImpl service = new DCFileServiceImpl();
        service.setRedisUtil(redisUtil);
        service.setAuthUtil(authUtil);
        service.setFastDfsUtil(fastDfsUtil);
        service.init();

        String dir = "/example/";
        // makeDir fails with ERR_FILE_OR_DIR_ALREADY_EXIST on an existing directory, so a leftover
        // directory is removed first. The removal is recursive because the directory holds files.
        if (service.isExistDir(dir)) {
            service.removeDir(dir, true);
        }
        service.makeDir(dir);
        service.uploadByBuff(dir + "hello.txt", "Hello, DCFile!".getBytes(StandardCharsets.UTF_8));
        String fileId = service.uploadByBuff(dir + "notes.txt", "second file".getBytes(StandardCharsets.UTF_8));

        System.out.println("listing of " + dir + ": " + service.readDir(dir));
        System.out.println("notes.txt is stored as " + fileId);
        System.out.println("hello.txt reads: " + new String(service.readFile(dir + "hello.txt"), StandardCharsets.UTF_8));
        fastDfsUtil.close();
        System.exit(0);
    }
}
