/*
 * Maps a hierarchical file namespace onto two stores: Redis holds a list per directory and per
 * file (an eight-element header, followed by the entry names for directories), and FastDFS holds
 * file content addressed by a file id. Each public operation follows the same path: it resolves
 * the name against the instance's working directory and validates it, reads metadata from Redis,
 * checks privileges through AuthUtil when authority control is on, calls FastDfsUtil in a bounded
 * retry loop, and then updates the Redis metadata. init must run first, because it loads the
 * authority flag and sets the user identity, the working directory and the upload groups. Uploads
 * can LZ4-compress content, and compressed files can only be read whole; they cannot be appended
 * to or modified.
 */
package com.zenronix.dcfile.service.impl;

import com.zenronix.dcfile.exception.DCFileException;
import com.zenronix.dcfile.exception.ERRORS;
import com.zenronix.dcfile.service.DCFileService;
import com.zenronix.dcfile.util.AuthUtil;
import com.zenronix.dcfile.util.CommonKeys;
import com.zenronix.dcfile.util.FastDfsUtil;
import com.zenronix.dcfile.util.RedisUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * DCFile服务的接口实现类，提供了一系列DCFile对文件及目录操作的方法。
 */
public class DCFileServiceImpl implements DCFileService {

	/** 日志句柄 */
	private final Logger log = Logger.getLogger(DCFileServiceImpl.class);

	/** Fastdfs接口类对象 */
	@Autowired
	private FastDfsUtil fastDfsUtil;

	/** Redis接口类对象 */
	@Autowired
	private RedisUtil redisUtil;

	/** Auth接口类对象 */
	@Autowired
	private AuthUtil authUtil;

	/** 是否使用权限控制的标志 */
	private boolean bUseAuthManager = false;

	/** 当前工作目录 */
	private String workDir = "/";

	/** 最大重做次数 */
	private final int maxRedoTimes = 3;

	/**
	 * LZ4Factory.fastestInstance picks the fastest LZ4 implementation available at runtime. The
	 * compressor and decompressor built from it are shared by every upload and download method of
	 * this instance. The decompressor must be given the original length, which is why uploads
	 * record it in the metadata.
	 */
	private LZ4Factory factory = LZ4Factory.fastestInstance();
	private LZ4Compressor compressor = factory.fastCompressor();
	private LZ4FastDecompressor decompressor = factory.fastDecompressor();


    /**
     * 初始化接口：
     * <p>
     * <ul>
     * <li>刷新配置属性</li>
     * <li>登录权限用户或设置默认用户</li>
     * <li>设置当前工作目录及上传组</li>
     * </ul>
     * 
     * @return 无返回值
     * @throws DCFileException 异常说明：
     *                         <ul>
     *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     *                         <li>ERR_REDIS_CMD_ERROR Redis命令错误</li>
     *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
     *                         </ul>
     */
	@Override
	public void init() throws DCFileException {
		log.info("Init DCFile service.");
		// refresh must come first. It sets bUseAuthManager, which decides below whether the
		// configured auth user logs in or the root identity is installed as the default user.
		refresh();

		if (bUseAuthManager) {
			authUtil.Login(authUtil.getAuthUser(), authUtil.getAuthPassword());
		} else {
			authUtil.setDefaultUser(CommonKeys.ROOT_UID, CommonKeys.ROOT_GID, CommonKeys.ROOT, CommonKeys.ROOT);
        }
		// The working directory starts at the current user's home path. Relative names passed to
		// later calls are resolved against it until changeWorkDir replaces it.
		workDir = authUtil.getHomePath();
        log.info("bUseAuthManager:" + bUseAuthManager + ",authUtil-->" + authUtil);
        // Upload groups arrive as one comma-separated string; for example "g1,g2" becomes two
        // entries handed to FastDfsUtil for later uploads.
        fastDfsUtil.setUploadGroupsList(authUtil.getUploadGroups().split(","));
    }

    /**
     * 刷新配置属性接口
     *
     * @return 无返回值
     * @throws DCFileException 异常说明：
     *                         <ul>
     *                         <li>ERR_REDIS_CMD_ERROR Redis命令错误</li>
     *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
     *                         </ul>
     */
	@Override
	public void refresh() throws DCFileException {
		log.info("Refresh properties.");

        String authEnabled = null;
        try {
            // A lost cluster connection is reported as a Redis connection error instead of being
            // passed up as the Jedis exception.
            authEnabled = redisUtil.getCluster().get(CommonKeys.KEY_USE_AUTHORITY_MANAGE);
        } catch (JedisConnectionException e) {
            log.error(e.getMessage(), e);
            throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
        }

		// A missing key is treated as a configuration error. Only the exact lower-case strings
		// "true" and "false" are accepted, so "TRUE" or " true" fail with an invalid-argument
		// error and leave the current flag unchanged.
		if (authEnabled == null) {
			log.error("Cannot find [use_authority_manage] key.");
			throw ERRORS.ERR_REDIS_CMD_ERROR.ERROR();
		} else {
			if (authEnabled.equals("true")) {
				bUseAuthManager = true;
			} else if (authEnabled.equals("false")) {
				bUseAuthManager = false;
			} else {
				log.error("Invalid [use_authority_manage] key value. value:" + authEnabled);
				throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
			}
		}
		log.info("Authority control. use_authority_manage=" + authEnabled);
	}

    /**
     * 通过Byte流上传文件。
     *
     * @param remote 上传的文件名
     * @param buff 字节流数组
     * @return 文件id
     * @throws DCFileException 异常说明：
     * <ul>
     * <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     * <li>ERR_JAVA_FASTDFS_ERROR FastDFS文件操作出错</li>
     * <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     * <li>ERR_FILE_OR_DIR_ALREADY_EXIST 文件或目录已经存在</li>
     * <li>ERR_INVALID_ARGUMENT 参数非法</li>
     * <li>ERR_WRITE_FILE_CONFLICT 其它客户端正在写该文件</li>
     * </ul>
     */
	@Override
    public String uploadByBuff(String remote, byte[] buff) throws DCFileException {
        // 参数检查
        if (StringUtils.isBlank(remote) || buff == null) {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        // 拒绝上传目录
        if (remote.charAt(remote.length() - 1) == '/') {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能上传文件");
        }

        // The target is split into fullName (the metadata key), pathName (the parent directory
        // key, ending in '/') and fileName (the entry stored in the parent's list). A relative
        // name must be a bare file name: workDir "/home/u/" with "a.txt" gives fullName
        // "/home/u/a.txt". An absolute "/d/x.bin" gives pathName "/d/" and fileName "x.bin".
        String fullName = "";
        String pathName = "";
        String fileName = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (remote.charAt(0) != '/') {
            if (remote.indexOf('/') != -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能上传文件");
            } else {
                fullName = workDir + remote;
                pathName = workDir;
                fileName = remote;
            }
        } else {
            fullName = remote;
            int pos = fullName.lastIndexOf('/');
            pathName = fullName.substring(0, pos + 1);
            fileName = fullName.substring(pos + 1);
        }

        // 判断上传文件所属目录是否存在
        try {
            if (!redisUtil.getCluster().exists(pathName)) {
                throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("上传文件所属目录不存在");
            }
        } catch (JedisConnectionException e) {
            throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
        }

        // 判断远程文件是否已存在
        if (redisUtil.getCluster().exists(fullName)) {
            throw ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST.ERROR();
        }

        // 判断是否有上传文件所属目录的写权限
        if (bUseAuthManager && !authUtil.checkWritePrivilege(pathName)) {
            throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有上传文件所属目录的写权限");
        }

        // A per-file lock key keeps concurrent writers of the same name apart. SET with NX and EX
        // creates the key only if it is absent and lets it expire after 60 seconds, so a writer
        // that dies cannot block the name forever. Any reply other than OK means another client
        // holds the lock.
        String lockKey = "lock:" + fullName;
        String retLock = redisUtil.getCluster().set(lockKey, "1", "NX", "EX", 60);
        if (! "OK".equalsIgnoreCase(retLock)){
            throw ERRORS.ERR_WRITE_FILE_CONFLICT.ERROR("其它客户端正在写该文件");
        }

        // By default the raw buffer is stored. length is then the stored byte count and
        // originalSize stays 0, which the download, append and modify paths read as the marker for
        // uncompressed content.
        byte[] compressedData = null;
        int decompressedLength = buff.length;
        Integer length = decompressedLength;
        Integer originalSize = 0;

        // Compression is skipped for empty buffers. When it is used, length becomes the compressed
        // size and originalSize the raw size; for example, a 1000-byte buffer that compresses to
        // 300 bytes is recorded with size 300 and original size 1000.
        if (fastDfsUtil.isEnableCompression() && decompressedLength > 0){
            int maxCompressedLength = compressor.maxCompressedLength(decompressedLength);
            // The output array is sized for LZ4's worst case and then trimmed to the bytes
            // actually produced, so only those bytes are uploaded.
            byte[] compressed = new byte[maxCompressedLength];
            int compressedLength = compressor.compress(buff, 0, decompressedLength, compressed, 0, maxCompressedLength);
            if (compressedLength > 0) {
                compressedData = new byte[compressedLength];
                System.arraycopy(compressed, 0, compressedData, 0, compressedLength);
                length = compressedLength;
                originalSize = decompressedLength;
            }
        }


        // Uploads repeat until a file id comes back or FastDfsUtil's retry limit is reached. Every
        // exception is logged and counts as one failed attempt, and there is no pause between
        // attempts.
        int redotimes = 0;
        String fileId = null;
        do {
            try {
                if (compressedData != null){
                    fileId = fastDfsUtil.upload(compressedData);
                }else {
                    fileId = fastDfsUtil.upload(buff);
                }

            } catch (Exception e) {
                log.error(e);
                redotimes++;
            }
        } while (fileId == null && redotimes < fastDfsUtil.maxRedoTimes);

        // The lock is released as soon as the attempts end, whatever the outcome, and before the
        // metadata below is written.
        redisUtil.getCluster().del(lockKey);

        if (fileId != null) {
            // Timestamps are whole seconds since the epoch, and the same value fills both time
            // slots of a new entry.
            Long timestamp = new Date().getTime() / 1000;
            // The metadata list is written in a fixed order that the rest of the class reads by
            // index: 0 permission, 1 uid, 2 gid, 3 stored size, 4 and 5 timestamps (only 5 is
            // later updated by append and modify, and queryFile filters on it), 6 FastDFS file id,
            // 7 original size or 0.
            Integer uid = authUtil.getUid();
            Integer gid = authUtil.getGid();
            // 把文件相关属性放入redis
            redisUtil.getCluster().rpush(fullName, CommonKeys.PERMISSION_FILE, uid.toString(), gid.toString(), length.toString(),
                    timestamp.toString(), timestamp.toString(), fileId,originalSize.toString());
            // 把文件名插入队列中
            redisUtil.getCluster().rpush(pathName, fileName);

            log.info("UploadByBuff success. remote filename:" + remote);
        } else {
            // When every attempt failed, no metadata and no listing entry are written, so the name
            // stays free for another upload.
            log.error("UploadByBuff failed. remote filename:" + remote);
            throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR();
        }
        return fileId;
    }




    /**
     * 通过本地文件路径上传文件。
     *
     * @param remote 上传的文件名
     * @param local 本地文件名
     * @return 文件id
     * @throws DCFileException 异常说明：
     * <ul>
     * <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     * <li>ERR_JAVA_FASTDFS_ERROR FastDFS文件操作出错</li>
     * <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     * <li>ERR_FILE_OR_DIR_ALREADY_EXIST 文件或目录已经存在</li>
     * <li>ERR_INVALID_ARGUMENT 参数非法</li>
     * <li>ERR_WRITE_FILE_CONFLICT 其它客户端正在写该文件</li>
     * </ul>
     */
    @Override
	public String uploadByFile(String remote, String local) throws DCFileException {

        // 参数检查
        if (StringUtils.isBlank(remote) || local == null) {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }
        // 阻止上传目录名
        if (remote.charAt(remote.length() - 1) == '/') {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能上传文件");
        }

        // The local file must exist before any Redis work is done. Whether it can be read is not
        // checked at this point.
        File localFile = new File(local);
        if (!localFile.exists()) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
        }

        // Names are split as in uploadByBuff: relative names must be bare file names, resolved
        // against workDir.
        String fullName = "";
        String pathName = "";
        String fileName = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (remote.charAt(0) != '/') {
            if (remote.indexOf('/') != -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能上传文件");

            } else {
                fullName = workDir + remote;
                pathName = workDir;
                fileName = remote;
            }
        } else {
            fullName = remote;
            int pos = fullName.lastIndexOf('/');
            pathName = fullName.substring(0, pos + 1);
            fileName = fullName.substring(pos + 1);
        }

        // 判断上传文件所属目录是否存在
        try {
            if (!redisUtil.getCluster().exists(pathName)) {
                throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("上传文件所属目录不存在");
            }
        } catch (JedisConnectionException e) {
            throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
        }

        // 判断远程文件是否已存在
        if (redisUtil.getCluster().exists(fullName)) {
            throw ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST.ERROR();
        }

        // 判断是否有上传文件所属目录的写权限
        if (bUseAuthManager && !authUtil.checkWritePrivilege(pathName)) {
            throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有上传文件所属目录的写权限");
        }

        // This is the same 60-second NX lock as in uploadByBuff, keyed by the full remote name, so
        // a buffer upload and a file upload of one name exclude each other.
        String lockKey = "lock:" + fullName;
        String retLock = redisUtil.getCluster().set(lockKey, "1", "NX", "EX", 60);
        if (! "OK".equalsIgnoreCase(retLock)){
            throw ERRORS.ERR_WRITE_FILE_CONFLICT.ERROR("其它客户端正在写该文件");
        }

        byte[] compressedData = null;
        // The file length is narrowed to int here. It is also the stored size whenever no
        // compression takes place.
        int decompressedLength = (int) localFile.length();
        Integer length = decompressedLength;
        Integer originalSize = 0;
        if (fastDfsUtil.isEnableCompression() && decompressedLength > 0) {
            // Compression needs the whole file in memory. If getByte cannot read it completely, it
            // returns null and the upload falls back to sending the local path uncompressed, with
            // originalSize left at 0.
            byte[] fileData = getByte(localFile);
            if (fileData != null){
                int maxCompressedLength = compressor.maxCompressedLength(decompressedLength);
                byte[] compressed = new byte[maxCompressedLength];
                int compressedLength = compressor.compress(fileData, 0, decompressedLength, compressed, 0, maxCompressedLength);
                if (compressedLength > 0) {
                    compressedData = new byte[compressedLength];
                    System.arraycopy(compressed, 0, compressedData, 0, compressedLength);
                    length = compressedLength;
                    originalSize = decompressedLength;
                }
            }
        }

        // Only DCFileException counts as a failed attempt here, whereas uploadByBuff catches every
        // exception. The bound is again fastDfsUtil.maxRedoTimes.
        int redotimes = 0;
        String fileId = null;
        do {
            try {
                if (compressedData != null){
                    fileId = fastDfsUtil.upload(compressedData);
                }else {
                    // On the uncompressed path FastDfsUtil reads the local file itself, so the
                    // content is never loaded into this method's memory.
                    fileId = fastDfsUtil.upload(local);
                }
            } catch (DCFileException e) {
                redotimes++;
            }
        } while (fileId == null && redotimes < fastDfsUtil.maxRedoTimes);

        redisUtil.getCluster().del(lockKey);

        // The metadata layout matches uploadByBuff, so files from both upload paths are read the
        // same way by the download, append and delete methods.
        if (fileId != null) {
            Long timestamp = new Date().getTime() / 1000;
            Integer uid = authUtil.getUid();
            Integer gid = authUtil.getGid();

            // 把文件相关属性放入redis
            redisUtil.getCluster().rpush(fullName, CommonKeys.PERMISSION_FILE, uid.toString(), gid.toString(), length.toString(),
                    timestamp.toString(), timestamp.toString(), fileId,originalSize.toString());
            // 把文件名插入队列中
            redisUtil.getCluster().rpush(pathName, fileName);

            log.info("UploadByFile success. remote filename:" + remote + " local filename:" + local);
        } else {
            log.error("UploadByFile failed. remote filename:" + remote + " local filename:" + local);
            throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR();
        }
        return fileId;
    }

    /**
     * Reads a whole local file into memory for compression. Returns null if it could not be read
     * in full.
     */
    private byte[] getByte(File file) {
        byte[] bytes = null;
        if(file!=null){
            try {
                InputStream is = new FileInputStream(file);
                int length = (int) file.length();
                if (length > Integer.MAX_VALUE) {
                    is.close();
                    return null;
                }
                bytes = new byte[length];
                int offset = 0;
                int numRead = 0;
                // read may return fewer bytes than requested, so reading continues until the array
                // is full or the stream reports end (-1).
                while (offset < bytes.length
                        && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                    offset += numRead;
                }
                // A short read, for example from a file that shrank after its length was taken,
                // yields null so that the caller uploads without compression.
                if (offset < bytes.length) {
                    is.close();
                    return null;
                }
                is.close();
            }catch (Exception e) {
                // I/O failures are logged and also produce null, which again sends uploadByFile
                // down the uncompressed path.
                log.error("Compress file data exception: " + e.getMessage());
                bytes = null;
            }
        }
        return bytes;
    }

	/**
	 * 下载文件到内存。
	 * <p>
	 * 
	 * @param remote 下载的文件名
	 * @param offset 文件下载的起始偏移
	 * @param length 下载文件的长度
	 * @return 返回的文件内容
	 * @throws DCFileException 异常说明：
	 *                         <ul>
	 *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
	 *                         <li>ERR_JAVA_FASTDFS_ERROR FastDFS文件操作出错</li>
	 *                         <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
	 *                         <li>ERR_PERMISSION_DENIED 权限不足，不能下载</li>
	 *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
	 *                         </ul>
	 */
	@Override
	public byte[] downloadToBuff(String remote, long offset, long length) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(remote) || offset < 0 || length < 0) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        if (remote.charAt(remote.length() - 1) == '/') {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能下载文件");
        }

        // Absolute names are used as given. A relative name is accepted only when it contains a
        // '/': workDir "/home/u/" with "sub/a.txt" gives "/home/u/sub/a.txt", while a bare "a.txt"
        // is rejected.
        String fullName = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (remote.charAt(0) != '/') {
            if (remote.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能下载文件");
            } else {
                fullName = workDir + remote;
            }
        } else {
            fullName = remote;
        }

		// 提取文件fileid等属性
		List<String> values = null;
		try {
			// Only elements 6 and 7 are needed, the FastDFS file id and the original size. A
			// missing key yields an empty list, so fewer than two elements means there is no
			// complete file entry.
			values = redisUtil.getCluster().lrange(fullName, 6, 7);
		} catch (JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		if (values.size() < 2) {
			throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
		}

		String fileId = values.get(0);
		String szOriginalSize = values.get(1);
		// A first character other than '0' marks compressed content, which can only be restored as
		// a whole. Any nonzero offset or length is therefore rejected; readFile and copyFile pass
		// 0 and 0, so they are allowed.
		if (szOriginalSize.charAt(0) != '0' && (offset > 0 || length > 0)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Compression does not support reading part of the file content","压缩文件不支持读取部分文件内容");
		}

		// 判断是否有权限下载文件
		if (bUseAuthManager && !authUtil.checkReadPrivilege(fullName)) {
			throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有下载文件的读权限");
		}

		// Each failed download waits one second before the next attempt, up to maxRedoTimes (3)
		// attempts in total. An interrupt during the wait is printed and the retries continue.
		int redotimes = 0;
		byte[] buff = null;
		do {
			try {
				buff = fastDfsUtil.download(fileId, offset, length);
			} catch (DCFileException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                redotimes++;
			}
		} while (buff == null && redotimes < maxRedoTimes);
		if (buff != null) {
            // For compressed content the stored original size, for example 1000, tells the
            // decompressor exactly how many bytes to produce. Its return value is the number of
            // compressed bytes it read, and a non-positive count is reported as a download
            // failure.
            if (szOriginalSize.charAt(0) != '0'){
                int decompressedLength = Integer.parseInt(szOriginalSize);
                byte[] restored = new byte[decompressedLength];
                int compressedLength = decompressor.decompress(buff, 0, restored, 0, decompressedLength);
                if (compressedLength > 0){
                    buff = restored;
                }else {
                    throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Unzip file data failed","下载文件失败");
                }
            }

			log.info("downloadToBuff success. remote filename:" + remote);
		} else {
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Download file data failed","下载文件失败");
		}
		return buff;
	}



    /**
     * 下载文件到本地文件。
     * <p>
     *
     * @param remote 下载的文件名
     * @param local 下载到本地的文件名
     * @param offset 文件下载的起始偏移
     * @param length 下载文件的长度
     * @return 无返回值
     * @throws DCFileException 异常说明：
     *                         <ul>
     *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     *                         <li>ERR_JAVA_FASTDFS_ERROR FastDFS文件操作出错</li>
     *                         <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     *                         <li>ERR_PERMISSION_DENIED 权限不足，不能下载</li>
     *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
     *                         </ul>
     */
    @Override
	public void downloadToFile(String remote, String local, long offset, long length) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(remote) || StringUtils.isBlank(local) || offset < 0 || length < 0) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        if (remote.charAt(remote.length() - 1) == '/') {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能下载文件");
        }

        String fullName = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (remote.charAt(0) != '/') {
            if (remote.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能下载文件");
            } else {
                fullName = workDir + remote;
            }
        } else {
            fullName = remote;
        }

        // The local target is chosen as follows. A name ending in '/' must be an existing
        // directory and receives the remote's last name segment, so "/tmp/" with "/d/a.txt" gives
        // "/tmp/a.txt". An existing directory given without the slash must be writable and gets
        // "/" plus that segment. Anything else is taken as the file path itself, and its parent
        // directory, when one is named, must be writable.
        String localFileName = null;
        File localFile = new File(local);
        if (local.charAt(local.length() - 1) == '/') {
            if (!localFile.exists()) {
                throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("本地文件目录不存在");
            }
            int pos = remote.lastIndexOf('/');
            if (pos != -1) {
                localFileName = local + remote.substring(pos + 1);
            } else {
                localFileName = local + remote;
            }
        }else{
            if (localFile.exists() && localFile.isDirectory()) {
                if (!localFile.canWrite()) {
                    throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有本地下载目录的写权限");
                }

                int pos = remote.lastIndexOf('/');
                if (pos != -1) {
                    localFileName = local + "/" + remote.substring(pos + 1);
                } else {
                    localFileName = local + "/" + remote;
                }
            } else {
                int pos = local.lastIndexOf('/');
                if (pos != -1) {
                    File localPath = new File(local.substring(0, pos + 1));
                    if (!localPath.canWrite()) {
                        throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有本地下载目录的写权限");
                    }
                }
                localFileName = local;
            }
        }

		// 提取文件fileid等属性
		List<String> values = null;
		try {
			// The file-id and original-size lookup, and the rule against partial reads of
			// compressed content, are the same as in downloadToBuff.
			values = redisUtil.getCluster().lrange(fullName, 6, 7);
		} catch (JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		if (values.size() < 2) {
			throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
		}

		String fileId = values.get(0);
		String szOriginalSize = values.get(1);
		if (szOriginalSize.charAt(0) != '0' && (offset > 0 || length > 0)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Compression does not support reading part of the file content","压缩文件不支持读取部分文件内容");
		}

		// 判断是否有权限下载文件
		if (bUseAuthManager && !authUtil.checkReadPrivilege(fullName)) {
			throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有下载文件的读权限");
		}

		int redotimes = 0;
		byte[] buff = null;
		// An original size above 0 selects the compressed path, where the data is fetched into
		// memory for decompression. Otherwise FastDfsUtil writes straight into localFileName.
		int originalSize = Integer.parseInt(szOriginalSize);
		boolean success = false;
		// The same one-second back-off and three-attempt bound apply as in downloadToBuff. Success
		// is tracked in a separate flag because the direct-to-file download returns no value.
		do {
		    try {
                if (originalSize > 0){
                    buff = fastDfsUtil.download(fileId, offset, length);
                    if (buff != null){
                        success = true;
                    }
                }else {
                    fastDfsUtil.download(fileId, localFileName, offset, length);
                    success = true;
                }
            } catch (DCFileException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                redotimes++;
            }
        } while (! success && redotimes < maxRedoTimes);
        if (! success) {
            throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Download file data failed","下载文件失败");
        }

        // buff is only set on the compressed path. This block decompresses it to the recorded
        // original size and writes the restored bytes. Try-with-resources closes the stream, and
        // write failures are reported as a permission error.
        if (buff != null){
            byte[] restored = new byte[originalSize];
            int compressedLength = decompressor.decompress(buff, 0, restored, 0, originalSize);
            if (compressedLength > 0) {
                try (OutputStream os = new FileOutputStream(localFileName)) {
                    os.write(restored);
                }catch (Exception e){
                    throw ERRORS.ERR_PERMISSION_DENIED.ERROR(e.getMessage(),"下载文件失败");
                }
            }else {
                throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Unzip file data failed","下载文件失败");
            }
        }
		log.info("downloadToFile success. remote filename:" + remote + " local filename:" + local);
	}



	/**
	 * 判断是否存在文件。
	 * <p>
	 * 
	 * @param remote 要判断的文件名
	 * @return 是否存在
	 * @throws DCFileException 异常说明：
	 *                         <ul>
	 *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
	 *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
	 *                         </ul>
	 */
	@Override
	public boolean isExistFile(String remote) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(remote)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}

		// 判断文件名是否在redis中存在
		boolean exist = false;

		try {
			// The name is used as a Redis key exactly as given, with no workDir resolution, so a
			// directory key such as "/a/" also counts as existing.
			exist = redisUtil.getCluster().exists(remote);
		} catch (JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		return exist;
	}

	/**
	 * 判断是否存在目录。
	 * <p>
	 * 
	 * @param dir 要判断的目录名
	 * @return 是否存在
	 * @throws DCFileException 异常说明：
	 *                         <ul>
	 *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
	 *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
	 *                         </ul>
	 */
	@Override
	public boolean isExistDir(String dir) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(dir) || dir.charAt(dir.length() - 1) != '/') {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}

		// Directories are keys ending in '/', so after the trailing-slash check the plain key test
		// is enough.
		return isExistFile(dir);
	}

    /**
     * 通过Byte流追加文件。
     * <p>
     *
     * @param remote 追加的文件名
     * @param buff 字节流数组
     * @return 文件不存在时返回上传的文件id，追加成功时返回null
     * @throws DCFileException 异常说明：
     * <ul>
     * <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     * <li>ERR_JAVA_FASTDFS_ERROR FastDFS文件操作出错</li>
     * <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     * <li>ERR_FILE_OR_DIR_ALREADY_EXIST 文件或目录已经存在</li>
     * <li>ERR_PERMISSION_DENIED 权限不足，不能追加内容</li>
     * <li>ERR_INVALID_ARGUMENT 参数非法</li>
     * </ul>
     */
	@Override
    public String appendByBuff(String remote, byte[] buff) throws DCFileException {
        // 参数检查
        if (StringUtils.isBlank(remote) || buff == null) {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        if (remote.charAt(remote.length() - 1) == '/') {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能追加文件");
        }

        // Name resolution follows downloadToBuff: a relative name must contain a '/' and is
        // appended to workDir.
        String fullName = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (remote.charAt(0) != '/') {
            if (remote.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能追加文件");
            } else {
                fullName = workDir + remote;
            }
        } else {
            fullName = remote;
        }
        // 判断追加的文件是否存在，如果不存在，则上传文件
        if (! isExistFile(fullName)){
            // A missing target turns the call into a full upload, which returns the new file id
            // instead of null and may compress the data if compression is enabled.
            return uploadByBuff(fullName, buff);
        }

		// 提取文件fileid等属性
		List<String> values = null;
        try {
            values = redisUtil.getCluster().lrange(fullName, 6, 7);
        } catch (JedisConnectionException e) {
            throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
        }
		if (values.size() < 2) {
			throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
		}

		String fileId = values.get(0);
		String szOriginalSize = values.get(1);
		// Entries with a nonzero original size hold compressed bytes, and appending to them is
		// refused.
		if (szOriginalSize.charAt(0) != '0'){
            throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Cannot append data after the compressed file","追加文件失败");
        }

		// 判断是否有权限追加文件
		if (bUseAuthManager && !authUtil.checkWritePrivilege(fullName)) {
			throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有追加文件的写权限");
		}

		boolean success = false;
		int redotimes = 0;
		do {
			try {
				// There is no pause between attempts here, unlike the download methods.
				fastDfsUtil.append(fileId, buff);
				success = true;
			} catch (DCFileException e) {
				redotimes++;
			}
		} while (!success && redotimes < maxRedoTimes);
		if (success) {
		    Long timestamp = new Date().getTime() / 1000;
            // The stored size at index 3 is read back and increased by the appended length (300
            // plus 50 gives 350), and the modification time at index 5 is refreshed. Index 4 keeps
            // the value written at upload.
            String size =  redisUtil.getCluster().lindex(fullName, 3);
            Integer newSize = Integer.parseInt(size) + buff.length;
            redisUtil.getCluster().lset(fullName,3,newSize.toString());
            redisUtil.getCluster().lset(fullName,5,timestamp.toString());

			log.info("AppendByBuff success. remote filename:" + remote);
		} else {
			log.error("AppendByBuff failed. remote filename:" + remote);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR();
		}
		// null signals an in-place append. A non-null return only comes from the upload fallback
		// above.
		return null;
	}

    /**
     * 通过本地文件追加文件。
     * <p>
     *
     * @param remote 追加的文件名
     * @param local 本地文件名
     * @return 文件不存在时返回上传的文件id，追加成功时返回null
     * @throws DCFileException 异常说明：
     * <ul>
     * <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     * <li>ERR_JAVA_FASTDFS_ERROR FastDFS文件操作出错</li>
     * <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     * <li>ERR_FILE_OR_DIR_ALREADY_EXIST 文件或目录已经存在</li>
     * <li>ERR_PERMISSION_DENIED 权限不足，不能追加内容</li>
     * <li>ERR_INVALID_ARGUMENT 参数非法</li>
     * </ul>
     */
	@Override
	public String appendByFile(String remote, String local) throws DCFileException {
        // 参数检查
        if (StringUtils.isBlank(remote) || StringUtils.isBlank(local)) {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        if (remote.charAt(remote.length() - 1) == '/') {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能追加文件");
        }

        // 待上传的文件是否存在
        File localFile = new File(local);
        if (! localFile.exists()) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
        }

        String fullName = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (remote.charAt(0) != '/') {
            if (remote.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能追加文件");
            } else {
                fullName = workDir + remote;
            }
        } else {
            fullName = remote;
        }
        // 判断追加的文件是否存在，如果不存在，则上传文件
        if (! isExistFile(fullName)){
            // A missing target falls back to uploadByFile with the already resolved absolute name.
            return uploadByFile(fullName, local);
        }

		// 提取文件fileid等属性
		List<String> values = null;
        try {
            values = redisUtil.getCluster().lrange(fullName, 6, 7);
        } catch (JedisConnectionException e) {
            throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
        }
		if (values.size() < 2) {
			throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
		}

		String fileId = values.get(0);
		String szOriginalSize = values.get(1);
		if (szOriginalSize.charAt(0) != '0'){
            throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Cannot append data after the compressed file","追加文件失败");
        }

		// 判断是否有权限追加文件
		if (bUseAuthManager && !authUtil.checkWritePrivilege(fullName)) {
			throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有追加文件的写权限");
		}

		boolean success = false;
		int redotimes = 0;
		do {
			try {
				fastDfsUtil.append(fileId, local);
				success = true;
			} catch (DCFileException e) {
				redotimes++;
			}
		} while (!success && redotimes < maxRedoTimes);
		if (success) {
            Long timestamp = new Date().getTime() / 1000;
            String size =  redisUtil.getCluster().lindex(fullName, 3);
            // The size grows by the local file's length, read after the append and cast to int.
            Integer newSize = Integer.parseInt(size) + (int)localFile.length();
            redisUtil.getCluster().lset(fullName,3,newSize.toString());
            redisUtil.getCluster().lset(fullName,5,timestamp.toString());

			log.info("AppendByFile success. remote filename:" + remote);
		} else {
			log.error("AppendByFile failed. remote filename:" + remote);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR();
		}
		return null;
	}

    /**
     * 通过Byte流修改文件。
     * <p>
     *
     * @param remote 修改的文件名
     * @param buff 字节流数组
     * @return 文件不存在时返回上传的文件id，修改成功时返回null
     * @throws DCFileException 异常说明：
     * <ul>
     * <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     * <li>ERR_JAVA_FASTDFS_ERROR FastDFS文件操作出错</li>
     * <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     * <li>ERR_FILE_OR_DIR_ALREADY_EXIST 文件或目录已经存在</li>
     * <li>ERR_PERMISSION_DENIED 权限不足，不能修改内容</li>
     * <li>ERR_INVALID_ARGUMENT 参数非法</li>
     * </ul>
     */
	@Override
	public String modifyByBuff(String remote, long offset, byte[] buff) throws DCFileException {
        // 参数检查
        if (StringUtils.isBlank(remote) || offset < 0 || buff == null) {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        if (remote.charAt(remote.length() - 1) == '/') {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能修改文件");
        }

        String fullName = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (remote.charAt(0) != '/') {
            if (remote.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能修改文件");
            } else {
                fullName = workDir + remote;
            }
        } else {
            fullName = remote;
        }
        // 判断修改的文件是否存在，如果不存在，则上传文件
        if (! isExistFile(fullName)){
            // A missing target becomes a plain upload, so the offset plays no part in that case.
            return uploadByBuff(fullName, buff);
        }

		// 提取文件fileid等属性
		List<String> values = null;
        try {
            values = redisUtil.getCluster().lrange(fullName, 6, 7);
        } catch (JedisConnectionException e) {
            throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
        }
		if (values.size() < 2) {
			throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
		}

		String fileId = values.get(0);
		String szOriginalSize = values.get(1);
        if (szOriginalSize.charAt(0) != '0'){
            throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Cannot modify data after the compressed file","修改文件失败");
        }

		// 判断是否有权限修改文件
		if (bUseAuthManager && !authUtil.checkWritePrivilege(fullName)) {
			throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有修改文件的写权限");
		}

		boolean success = false;
		int redotimes = 0;
		do {
			try {
				fastDfsUtil.modify(fileId, offset, buff);
				success = true;
			} catch (DCFileException e) {
				redotimes++;
			}
		} while (!success && redotimes < maxRedoTimes);
		if (success) {
            Long timestamp = new Date().getTime() / 1000;
            // The size recorded is offset plus the written length, whatever the previous size was;
            // for example, offset 100 with 50 bytes stores 150.
            Integer newSize = (int) offset + buff.length;
            redisUtil.getCluster().lset(fullName,3,newSize.toString());
            redisUtil.getCluster().lset(fullName,5,timestamp.toString());

			log.info("ModifyByBuff success. remote filename:" + remote);
		} else {
			log.error("ModifyByBuff failed. remote filename:" + remote);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR();
		}
		return null;
	}

    /**
     * 通过本地文件修改文件。
     * <p>
     *
     * @param remote 修改的文件名
     * @param local 本地文件名
     * @return 文件不存在时返回上传的文件id，修改成功时返回null
     * @throws DCFileException 异常说明：
     * <ul>
     * <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     * <li>ERR_JAVA_FASTDFS_ERROR FastDFS文件操作出错</li>
     * <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     * <li>ERR_FILE_OR_DIR_ALREADY_EXIST 文件或目录已经存在</li>
     * <li>ERR_PERMISSION_DENIED 权限不足，不能修改内容</li>
     * <li>ERR_INVALID_ARGUMENT 参数非法</li>
     * </ul>
     */
	@Override
	public String modifyByFile(String remote, long offset, String local) throws DCFileException {
        // 参数检查
        if (StringUtils.isBlank(remote) || offset < 0 || StringUtils.isBlank(local)) {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        if (remote.charAt(remote.length() - 1) == '/') {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能修改文件");
        }

        // 待上传的文件是否存在
        File localFile = new File(local);
        if (! localFile.exists()) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
        }

        String fullName = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (remote.charAt(0) != '/') {
            if (remote.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能修改文件");
            } else {
                fullName = workDir + remote;
            }
        } else {
            fullName = remote;
        }
        // 判断修改的文件是否存在，如果不存在，则上传文件
        if (! isExistFile(fullName)){
            // As in modifyByBuff, a missing target is uploaded whole and the offset is not used.
            return uploadByFile(fullName, local);
        }

		// 提取文件fileid等属性
		List<String> values = null;
        try {
            values = redisUtil.getCluster().lrange(fullName, 6, 7);
        } catch (JedisConnectionException e) {
            throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
        }
		if (values.size() < 2) {
			throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
		}

		String fileId = values.get(0);
		String szOriginalSize = values.get(1);
        if (szOriginalSize.charAt(0) != '0'){
            throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Cannot append data after the compressed file","修改文件失败");
        }

		// 判断是否有权限修改文件
		if (bUseAuthManager && !authUtil.checkWritePrivilege(fullName)) {
			throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有修改文件的写权限");
		}

		boolean success = false;
		int redotimes = 0;
		do {
			try {
				fastDfsUtil.modify(fileId, offset, local);
				success = true;
			} catch (DCFileException e) {
				redotimes++;
			}
		} while (!success && redotimes < maxRedoTimes);
		if (success) {
            Long timestamp = new Date().getTime() / 1000;
            // The new size is offset plus the local file length, both cast to int, for example 100
            // + 50 = 150.
            Integer newSize = (int) offset + (int) localFile.length();
            redisUtil.getCluster().lset(fullName,3,newSize.toString());
            redisUtil.getCluster().lset(fullName,5,timestamp.toString());

			log.info("ModifyByFile success. remote filename:" + remote);
		} else {
			log.error("ModifyByFile failed. remote filename:" + remote);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR();
		}
		return null;
	}

    /**
     * 创建文件，调用uploadByBuff接口。
     * <p>
     *
     * @param remote 创建的文件名
     * @param buff 字节流数组
     * @return 文件id
     * @throws DCFileException 异常说明参见uploadByBuff
     */
	@Override
	public String createFile(String remote, byte[] buff) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(remote) || buff == null) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}

		// Delegates to uploadByBuff, so the target must not exist yet and a relative name must be
		// a bare file name.
		return uploadByBuff(remote, buff);
	}

    /**
     * 更新文件，调用modifyByBuff接口。
     * <p>
     *
     * @param remote 更新的文件名
     * @param buff 字节流数组
     * @return 参见modifyByBuff
     * @throws DCFileException 异常说明参见modifyByBuff
     */
	@Override
	public String updateFile(String remote, byte[] buff) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(remote) || buff == null) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}

		// Writes from offset 0. An absent file is created through modifyByBuff's upload fallback,
		// and a relative name is only accepted if it contains a '/'.
		return modifyByBuff(remote, 0, buff);
	}

	/**
	 * 读取文件，调用downloadToBuff接口。
	 * <p>
	 * 
	 * @param remote 下载的文件名
	 * @return 返回的文件内容
	 * @throws DCFileException 异常说明参见downloadToBuff
	 */
	@Override
	public byte[] readFile(String remote) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(remote)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}

		// 0 and 0 is the offset and length combination that downloadToBuff also accepts for
		// compressed files.
		return downloadToBuff(remote, 0, 0);
	}

    /**
     * 删除文件。
     * <p>
     * 
     * @param remote 删除的文件名
     * @return 无返回值
     * @throws DCFileException 异常说明：
     *                         <ul>
     *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     *                         <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     *                         <li>ERR_PERMISSION_DENIED 权限不足，不能删除内容</li>
     *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
     *                         </ul>
     */
    @Override
	public void deleteFile(String remote) throws DCFileException {
        // 参数检查
        if (StringUtils.isBlank(remote)) {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        if (remote.charAt(remote.length() - 1) == '/') {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能删除文件");
        }

        String fullName = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (remote.charAt(0) != '/') {
            if (remote.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能删除文件");
            } else {
                fullName = workDir + remote;
            }
        } else {
            fullName = remote;
        }

		// 提取文件fileid等属性
        String fileId = null;
        try {
            // Index 6 holds the file id. A null result means the key has no complete file entry.
            fileId = redisUtil.getCluster().lindex(fullName, 6);
        } catch (JedisConnectionException e) {
            throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
        }
        // The parent's list may still name a file that has no metadata. That entry is removed from
        // the parent before the error is thrown, so a stale listing is cleaned up even on this
        // failure path.
        if (fileId == null) {
            int pos = fullName.lastIndexOf('/');
            redisUtil.getCluster().lrem(fullName.substring(0,pos + 1),1, fullName.substring(pos + 1));
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("No such file: " + fullName, "文件不存在: " + fullName);
        }

        if (bUseAuthManager && !authUtil.checkWritePrivilege(fullName)) {
            throw ERRORS.ERR_PERMISSION_DENIED.ERROR("No write permissions to delete files : " + fullName,"没有删除文件的写权限: " + fullName);
        }

        // 按fileid删除文件
        boolean success = false;
        int redotimes = 0;
        // FastDFS deletion is tried up to maxRedoTimes times, with no pause between attempts.
        do {
            try {
                fastDfsUtil.delete(fileId);
                success = true;
            } catch (DCFileException e) {
                redotimes++;
            }
        } while (!success && redotimes < maxRedoTimes);

        // 从redis中删除文件元数据及目录下的文件名
        redisUtil.getCluster().del(fullName);

        // After the metadata key is dropped, the name is taken out of the parent's list;
        // "/d/a.txt" removes "a.txt" from "/d/". These Redis steps run after the retry loop
        // however the loop ended.
        int pos = fullName.lastIndexOf('/');
        redisUtil.getCluster().lrem(fullName.substring(0,pos + 1),1, fullName.substring(pos + 1));
    }


    /**
     * Deletes several files with one FastDFS batch call. Every name is resolved and checked first,
     * and the first invalid, missing or forbidden name throws and ends the call before any content
     * is deleted. For a missing file, the stale parent entry is still removed before the throw.
     */
    @Override
    public void batchDeleteFile(List<String> remoteList) throws DCFileException {
        // 参数检查
        if (remoteList == null || remoteList.size() == 0) {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        List<String> canDelFile = new ArrayList<>();
        List<String> fullNameList = new ArrayList<>();
        // Names are resolved as in deleteFile. File ids and full names are collected in two
        // parallel lists in input order.
        for (String remote : remoteList) {
            if (remote.charAt(remote.length() - 1) == '/') {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能删除文件");
            }
            String fullName = "";
            // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
            if (remote.charAt(0) != '/') {
                if (remote.indexOf('/') == -1) {
                    throw ERRORS.ERR_INVALID_ARGUMENT.ERROR(remote + " Not a regular file", "只能删除文件");
                } else {
                    fullName = workDir + remote;
                }
            } else {
                fullName = remote;
            }

            // 提取文件fileid等属性
            String fileId = null;
            try {
                fileId = redisUtil.getCluster().lindex(fullName, 6);
            } catch (JedisConnectionException e) {
                throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
            }
            if (fileId == null) {
                int pos = fullName.lastIndexOf('/');
                redisUtil.getCluster().lrem(fullName.substring(0,pos + 1),1, fullName.substring(pos + 1));
                throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("warn: No such file: " + fullName, "文件不存在: " + fullName);
            }

            if (bUseAuthManager && !authUtil.checkWritePrivilege(fullName)) {
                throw ERRORS.ERR_PERMISSION_DENIED.ERROR("No write permissions to delete files : " + fullName,"没有删除文件的写权限: " + fullName);
            }
            canDelFile.add(fileId);
            fullNameList.add(fullName);
        }

        // One batch call covers every collected id and is retried up to maxRedoTimes times.
        boolean success = false;
        int redotimes = 0;
        do {
            try {
                fastDfsUtil.batchDelete(canDelFile);
                success = true;
            } catch (DCFileException e) {
                redotimes++;
            }
        } while (!success && redotimes < maxRedoTimes);

        // Redis entries for all names are removed after the loop, in the same way deleteFile does
        // it for one name.
        for (String deleFile : fullNameList){
            redisUtil.getCluster().del(deleFile);
            int pos = deleFile.lastIndexOf('/');
            redisUtil.getCluster().lrem(deleFile.substring(0,pos + 1),1, deleFile.substring(pos + 1));
        }
    }


    /**
     * Unlike batchDeleteFile, this method does not stop at the first error. Each bad name adds a
     * DCFileException to the returned list and is skipped, and only the remaining names reach
     * FastDFS. A null or empty input list still throws.
     */
    @Override
    public List<DCFileException> batchDeleteFileNoStopForExcep(List<String> remoteList) throws DCFileException {
        List<DCFileException> exceptions = new ArrayList<>();
        // 参数检查
        if (remoteList == null || remoteList.size() == 0) {
            throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        // Each deletable entry carries its file id and full name together, so the batch call can
        // report failures per name.
        List<String[]> canDelFile = new ArrayList<>();
        List<String> fullNameList = new ArrayList<>();
        for (String remote : remoteList) {
            if (remote.charAt(remote.length() - 1) == '/') {
                exceptions.add(ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能删除文件"));
                continue;
            }
            String fullName = "";
            // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
            if (remote.charAt(0) != '/') {
                if (remote.indexOf('/') == -1) {
                    exceptions.add(ERRORS.ERR_INVALID_ARGUMENT.ERROR(remote + " Not a regular file", "只能删除文件"));
                    continue;
                } else {
                    fullName = workDir + remote;
                }
            } else {
                fullName = remote;
            }

            // 提取文件fileid等属性
            String fileId = null;
            try {
                fileId = redisUtil.getCluster().lindex(fullName, 6);
            } catch (JedisConnectionException e) {
                exceptions.add(ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR());
                continue;
            }
            if (fileId == null) {
                int pos = fullName.lastIndexOf('/');
                redisUtil.getCluster().lrem(fullName.substring(0,pos + 1),1, fullName.substring(pos + 1));
                exceptions.add(ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("No such file: " + fullName, "文件不存在: " + fullName));
                continue;
            }

            if (bUseAuthManager && !authUtil.checkWritePrivilege(fullName)) {
                exceptions.add(ERRORS.ERR_PERMISSION_DENIED.ERROR("No write permissions to delete files : " + fullName,"没有删除文件的写权限: " + fullName));
                continue;
            }

            String[] canDel = {fileId, fullName};
            canDelFile.add(canDel);
            fullNameList.add(fullName);
        }

        boolean success = false;
        int redotimes = 0;
        // The batch call is made only when at least one name passed the checks.
        if (canDelFile.size() > 0){
            // The map is passed to FastDfsUtil.batchDelete. Afterwards, any full name present as a
            // key is treated as a failed deletion: it is logged, and its Redis metadata and
            // listing entry are kept.
            Map<String, DCFileException> delExcepMap = new HashMap<>();
            do {
                try {
                    fastDfsUtil.batchDelete(canDelFile, delExcepMap);
                    success = true;
                } catch (DCFileException e) {
                    redotimes++;
                }
            } while (!success && redotimes < maxRedoTimes);
            // Redis entries are removed only if the batch call itself succeeded. If every attempt
            // threw, all metadata stays in place and nothing is added to the returned list for
            // that failure.
            if (success){
                for (String deleFile : fullNameList) {
                    if (delExcepMap.containsKey(deleFile)) {
                        log.error(delExcepMap.get(deleFile));
                        continue;
                    }
                    // 从redis中删除文件元数据及目录下的文件名
                    redisUtil.getCluster().del(deleFile);

                    int pos = deleFile.lastIndexOf('/');
                    redisUtil.getCluster().lrem(deleFile.substring(0, pos + 1), 1, deleFile.substring(pos + 1));
                }
            }
        }

        // An empty list means every name passed validation. Per-file storage failures from the map
        // are logged, not returned.
        return exceptions;
    }




    /**
     * 移动文件。
     * <p>
     * 
     * @param remote 源文件名
     * @param newFile 目标文件名
     * @return 无返回值
     * @throws DCFileException 异常说明：
     *                         <ul>
     *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     *                         <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     *                         <li>ERR_FILE_OR_DIR_ALREADY_EXIST 文件或目录已经存在</li>
     *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
     *                         </ul>
     */
	@Override
	public void moveFile(String remote, String newFile) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(remote) || StringUtils.isBlank(newFile) || remote.charAt(0) != '/'
				|| remote.charAt(remote.length() - 1) == '/' || newFile.charAt(0) != '/'
				|| newFile.charAt(newFile.length() - 1) == '/') {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        // 读取文件元数据属性
        List<String> values = null;
        try {
            // All eight header elements are read so they can be copied to the new key. Fewer than
            // eight means the source is missing or incomplete.
            values = redisUtil.getCluster().lrange(remote, 0, 7);
        } catch (JedisConnectionException e) {
            throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
        }

        if (values.size() < 8) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
        }

        // 拆分文件路径和文件名
        int pos = remote.lastIndexOf('/');
        // Both names are split at the last '/'; "/a/b.txt" gives the directory "/a/" and the name
        // "b.txt".
        String sourceDir = remote.substring(0, pos + 1);
        String sourceName = remote.substring(pos + 1);
        pos = newFile.lastIndexOf('/');
        String destDir = newFile.substring(0, pos + 1);
        String destName = newFile.substring(pos + 1);

        // 判断新文件名的目录是否存在
        if (!redisUtil.getCluster().exists(destDir)) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("Parent dir does not exist", "目录不存在");
        }

        // 判断新文件名是否存在
        if (redisUtil.getCluster().exists(newFile)) {
            throw ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST.ERROR();
		}

        // With authority control on, both the source file and the destination directory need write
        // privilege.
        if (bUseAuthManager) {
            if (!authUtil.checkWritePrivilege(remote)) {
                throw ERRORS.ERR_PERMISSION_DENIED.ERROR();
            }
            if (!authUtil.checkWritePrivilege(destDir)) {
                throw ERRORS.ERR_PERMISSION_DENIED.ERROR();
            }
        }
        // 删除源文件的元数据，插入新的key
        redisUtil.getCluster().del(remote);
        // Only Redis changes: the FastDFS file id is carried over, so no content is copied. The
        // source key and its listing entry are removed before the destination entry and key are
        // written, and the eight saved values keep the owner, sizes, times and compression marker
        // unchanged.
        redisUtil.getCluster().lrem(sourceDir,1, sourceName);
        redisUtil.getCluster().rpush(destDir, destName);
        redisUtil.getCluster().rpush(newFile, values.get(0), values.get(1),
                values.get(2), values.get(3), values.get(4), values.get(5), values.get(6),values.get(7));
    }

    /**
     * 复制文件，底层使用downloadToBuff和uploadByBuff接口实现。
     * <p>
     *
     * @param remote 源文件名
     * @param newFile 目标文件名
     * @return 新文件的文件id
     * @throws DCFileException 异常说明：
     *                         <ul>
     *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     *                         <li>ERR_JAVA_FASTDFS_ERROR FastDFS文件操作出错</li>
     *                         <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     *                         <li>ERR_FILE_OR_DIR_ALREADY_EXIST 文件或目录已经存在</li>
     *                         <li>ERR_PERMISSION_DENIED 权限不足，不能操作文件</li>
     *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
     *                         </ul>
     */
	@Override
	public String copyFile(String remote, String newFile) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(remote) || StringUtils.isBlank(newFile) || remote.charAt(0) != '/'
				|| remote.charAt(remote.length() - 1) == '/' || newFile.charAt(0) != '/'
				|| newFile.charAt(newFile.length() - 1) == '/')
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();

        // 判断文件存在
        if (redisUtil.getCluster().exists(newFile)) {
            throw ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST.ERROR();
        }

        // The source is read whole, and decompressed if needed, then stored again as a new FastDFS
        // file. The copy therefore gets a new id, the current user as owner and new timestamps,
        // and it is compressed again if compression is enabled.
        byte[] buff = downloadToBuff(remote, 0, 0);
        if (buff == null) {
            // An empty array stands in for a null result, so uploadByBuff's null check does not
            // reject the copy.
            buff = "".getBytes();
        }

        return uploadByBuff(newFile, buff);
    }

	/**
	 * 根据通配符查找文件，默认查找所有文件。支持递归调用。
	 * <p>
	 * 
	 * @param dir 指定查找的目录，目录由"/"起始，并且以"/"结束
	 * @param pattern 指定通配符
	 * @param startTime 文件最后修改起始时间
	 * @param endTime 文件最后修改结束时间
	 * @param count 当count大于0且找到的文件数目达到count时停止寻找
	 * @return 所有的全文件名
	 * @throws DCFileException 异常说明：
	 *                         <ul>
	 *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
	 *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
	 *                         </ul>
	 */
	@Override
	public List<String> queryFile(String dir, String pattern, String startTime, String endTime, int count)
			throws DCFileException {
		// dir must be absolute and end in '/'. A count of 0 means there is no limit.
		if (StringUtils.isBlank(dir) || dir.charAt(0) != '/' || dir.charAt(dir.length() - 1) != '/' || pattern == null
				|| count < 0) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        List<String> files = new ArrayList<String>();

        // The wildcard becomes a regex: dots are escaped first and then '*' becomes '.*', so
        // "*.log" turns into ".*\.log". The reverse order would also escape the dot inside ".*".
        // Other regex characters such as '?' or '[' keep their regex meaning.
        pattern = pattern.replaceAll("\\.", "\\\\.");
        pattern = pattern.replaceAll("\\*", ".*");
        recursivelyFindFiles(files, dir, pattern, startTime, endTime, count);

        return files;
    }

    /**
     * 递归遍历文件。
     *
     * @param files 遍历的文件列表
     * @param dir 要遍历的目录
     * @param pattern 匹配的模式
     * @param startTime 文件修改起始时间
     * @param endTime 文件修改结束时间
     * @param count 遍历的文件数目
     * @return 无返回值
     * @throws DCFileException 异常说明参见queryFile
     */
    private void recursivelyFindFiles(List<String> files, String dir, String pattern, String startTime, String endTime,
                                      int count) throws DCFileException {
        // Entries start at index 8, after the directory header. Names ending in '/' are
        // subdirectories and are searched depth first.
        List<String> values = redisUtil.getCluster().lrange(dir, 8, -1);
        if (values.size() > 0) {
            for (String value : values) {
                // Because the result list is shared, count applies across all recursion levels.
                // Once the limit is reached, each level returns at its next entry.
                if (count > 0 && files.size() >= count)
                    return;

                String dirFile = dir + value;
                if (dirFile.charAt(dirFile.length() - 1) == '/') {
                    recursivelyFindFiles(files, dirFile, pattern, startTime, endTime, count);
                } else {
                    // Pattern.matches must match the whole entry name, not the full path;
                    // ".*\.log" matches "a.log" but not "a.log.1".
                    if (Pattern.matches(pattern, value)) {
                        if (startTime == null && endTime == null) {
                            files.add(dirFile);
                        } else {
                            // The filter uses the modification time at index 5 and compares it as
                            // a string, so the bounds must be second counts with the same number
                            // of digits as the stored values. Entries without that element are
                            // skipped.
                            String time = redisUtil.getCluster().lindex(dirFile, 5);
                            if (time == null
                                    || (startTime != null && time.compareTo(startTime) < 0)
                                    || (endTime != null && time.compareTo(endTime) > 0))
                                continue;

                            files.add(dirFile);
                        }
                    }
                }
            }
        }
    }

	/**
	 * 创建目录，逐级创建不存在的各级目录，并设置当前用户为新建目录的所有者。
	 * <p>
	 * 
	 * @param dir 创建的目录名，以"/"结束
	 * @return 无返回值
	 * @throws DCFileException 异常说明：
	 *                         <ul>
	 *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
	 *                         <li>ERR_WRITE_FILE_CONFLICT 其他客户端正在创建该目录</li>
	 *                         <li>ERR_FILE_OR_DIR_ALREADY_EXIST 文件或目录已经存在</li>
	 *                         <li>ERR_PERMISSION_DENIED 权限不足，不能操作文件</li>
	 *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
	 *                         </ul>
	 */
	@Override
	public void makeDir(String dir) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(dir) || dir.charAt(dir.length() - 1) != '/')
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();

        // Because dir already ends with '/', the relative branch never reaches the missing-slash
        // error, and any relative dir is appended to workDir.
        String fullDir = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (dir.charAt(0) != '/') {
            if (dir.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能创建目录");
            } else {
                fullDir = workDir + dir;
            }
        } else {
            fullDir = dir;
        }

        // Only the final directory has to be new. Ancestors that already exist are passed over in
        // the loop below.
        if (isExistDir(fullDir)) {
            throw ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST.ERROR();
		}

        String szDir = null;
        String szParentDir = "/";
        String szDirName = null;
        Long timestamp = new Date().getTime() / 1000;
        // Splitting on '/' puts an empty element first for the leading slash, so the loop starts
        // at 1. For example, "/a/b/" gives "", "a", "b" and builds "/a/" and then "/a/b/"; split
        // drops trailing empty strings.
        String[] dirs = fullDir.split("/");
        Integer uid = authUtil.getUid();
        Integer gid = authUtil.getGid();
        for (int i = 1; i < dirs.length; i++) {
            szDirName = dirs[i] + "/";
            szDir = szParentDir + szDirName;
            if (isExistDir(szDir)) {
                szParentDir = szDir;
            } else {
                // Write privilege is checked on the parent of each level that has to be created.
                if (bUseAuthManager && !authUtil.checkWritePrivilege(szParentDir)) {
                    throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有目录的写权限");
                }

                // SETNX claims a lock for one level, and a reply of 0 means another client is
                // creating it.
                long lock = -1;
                String lockKey = "lock:" + szDir;
                try {
                    lock = redisUtil.getCluster().setnx(lockKey, "1");
                } catch (JedisConnectionException e) {
                    throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
                }
                if (lock == 0) {
                    throw ERRORS.ERR_WRITE_FILE_CONFLICT.ERROR("其它客户端正在创建该目录");
                }
                // The lock expires after 10 seconds. The header written next has eight elements,
                // like a file's: permission, uid, gid, size, two timestamps and two fixed entries
                // at indices 6 and 7. Entry names therefore start at index 8, which every listing
                // method relies on.
                redisUtil.getCluster().expire(lockKey, 10);

                // 插入目录属性
                redisUtil.getCluster().rpush(szDir, CommonKeys.PERMISSION_DIR, uid.toString(), gid.toString(),
                        CommonKeys.DIR_SIZE, timestamp.toString(), timestamp.toString(), CommonKeys.DIR_CUR_DIR, CommonKeys.DIR_PARENT_DIR);
                // 插入目录项
                redisUtil.getCluster().rpush(szParentDir, szDirName);
                // 删除锁
                redisUtil.getCluster().del(lockKey);
                // 继续处理下一级目录
                szParentDir = szDir;
            }
        }
    }

    /**
     * 列出目录下的所有文件及目录。
     *
     * @param dir 列出的目录名
     * @return 目录下的所有文件名
     * @throws DCFileException 异常说明：
     * <ul>
     * <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     * <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     * <li>ERR_INVALID_ARGUMENT 参数非法</li>
     * </ul>
     */
	@Override
	public List<String> readDir(String dir) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(dir) || dir.charAt(dir.length() - 1) != '/')
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();

        // As in makeDir, a relative dir is always accepted and resolved against workDir.
        String fullDir = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (dir.charAt(0) != '/') {
            if (dir.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能查看目录");
            } else {
                fullDir = workDir + dir;
            }
        } else {
            fullDir = dir;
        }

        // 目录不存在
        if (!isExistDir(fullDir)) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
        }
        // Everything after the eight header elements is returned: file names, and subdirectory
        // names ending in '/'.
        List<String> values = redisUtil.getCluster().lrange(fullDir, 8, -1);
        return values;
    }

    /**
     * 列出目录下的部分文件及目录。
     * <p>
     *
     * @param dir 列出的目录名
     * @param size 列出的文件数目，大于0
     * @return 目录下的所有文件名
     * @throws DCFileException 异常说明参见readDir
     */
    @Override
	public List<String> readDir(String dir, int size) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(dir) || dir.charAt(dir.length() - 1) != '/')
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();

        String fullDir = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (dir.charAt(0) != '/') {
            if (dir.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR(dir + " Not a regular Dir", "只能查看目录");
            } else {
                fullDir = workDir + dir;
            }
        } else {
            fullDir = dir;
        }

        // 目录不存在
        if (!isExistDir(fullDir)) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("No such directory: " + fullDir, "目录不存在: " + fullDir);
        }
        // Indices 8 to 7+size return at most size entries; size 3 reads 8..10, and size 0 gives an
        // empty list.
        List<String> values = redisUtil.getCluster().lrange(fullDir, 8, 7 + size);
        return values;
    }

    /**
     * 列出目录下的部分文件及目录。
     * <p>
     *
     * @param dir 列出的目录名
     * @param offset 起始偏移
     * @param size 列出的文件数目，大于0
     * @return 目录下的所有文件名
     * @throws DCFileException 异常说明参见readDir
     */
    @Override
	public List<String> readDir(String dir, int offset, int size) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(dir) || dir.charAt(dir.length() - 1) != '/')
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();

        String fullDir = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (dir.charAt(0) != '/') {
            if (dir.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR(dir + " Not a regular Dir", "只能查看目录");
            } else {
                fullDir = workDir + dir;
            }
        } else {
            fullDir = dir;
        }

        // 目录不存在
        if (!isExistDir(fullDir)) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("No such directory: " + fullDir,"目录不存在: " + fullDir);
        }
        // offset skips entries first; offset 5 with size 3 reads indices 13..15.
        List<String> values = redisUtil.getCluster().lrange(fullDir, 8 + offset, 7 + size + offset);
        return values;
    }

    /**
     * 删除目录，递归删除时该目录可以不为空。
     * <p>
     * 
     * @param dir 删除的目录名
     * @param recursively 是否递归删除目录
     * @return 无返回值
     * @throws DCFileException 异常说明：
     *                         <ul>
     *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     *                         <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     *                         <li>ERR_DIRECTORY_ISNOT_EMPTY 目录非空</li>
     *                         <li>ERR_PERMISSION_DENIED 权限不足，不能操作目录</li>
     *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
     *                         </ul>
     */
    @Override
	public void removeDir(String dir, boolean recursively) throws DCFileException {
		if (StringUtils.isBlank(dir) || dir.charAt(dir.length() - 1) != '/')
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();

        String fullDir = "";
        // 判断是否以'/'开头，如果是，是绝对路径，否则是相对路径
        if (dir.charAt(0) != '/') {
            if (dir.indexOf('/') == -1) {
                throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("Not a regular file", "只能创建目录");
            } else {
                fullDir = workDir + dir;
            }
        } else {
            fullDir = dir;
        }

        // 根目录不允许被删除
        if (dir.equals("/")) {
            // The root check compares the argument as given, before it is resolved against
            // workDir.
            throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Cannot delete root directory", "根目录不允许被删除");
        }

        // 目录不存在
        if (!isExistDir(fullDir)) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
        }
        // 判断是否有权限删除目录
        if (bUseAuthManager && !authUtil.checkWritePrivilege(fullDir)) {
            throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有删除目录的权限");
        }

        String szParentDir = null;
        String szDirName = null;
        if (!recursively) {
            long count;
            try {
                count = redisUtil.getCluster().llen(fullDir);
            } catch (JedisConnectionException e) {
                throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
            }

            // A directory with only its eight header elements is empty, and anything more means it
            // still has entries.
            if (count > 8) {
                throw ERRORS.ERR_DIRECTORY_ISNOT_EMPTY.ERROR();
            }

            // The search for '/' starts before the trailing slash to find the parent; "/a/b/"
            // gives parent "/a/" and entry "b/", which is the form makeDir stored.
            int pos = fullDir.lastIndexOf('/', fullDir.length() - 2);
            szParentDir = fullDir.substring(0, pos + 1);
            szDirName = fullDir.substring(pos + 1);

            // 删除目录的元数据及父目录下的目录项
            redisUtil.getCluster().del(fullDir);
            redisUtil.getCluster().lrem(szParentDir, 1,szDirName);
        } else {
            // Recursive removal checks privilege on each subdirectory and deletes files and
            // subdirectories bottom up.
            recursivelyDeleteDir(fullDir);
        }
	}

    /**
     * 递归删除目录，内部接口。
     *
     * @param dir 删除的目录名
     * @return 无返回值
     * @throws DCFileException 异常说明参见removeDir
     */
    private void recursivelyDeleteDir(String dir) throws DCFileException {
        // 判断是否有权限删除目录
        if (bUseAuthManager && !authUtil.checkWritePrivilege(dir)) {
            throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有删除目录的权限");
        }

        // 读取目录项并逐个删除
        List<String> values = redisUtil.getCluster().lrange(dir, 8, -1);
        // values is a snapshot taken before anything is deleted. deleteFile removes each file's
        // name from this directory's list as it goes, so the snapshot, not the live list, drives
        // the loop. Subdirectories are emptied before their own keys are removed.
        if (values.size() > 0) {
            for (String value : values) {
                String dirFile = dir + value;
                if (dirFile.charAt(dirFile.length() - 1) == '/') {
                    recursivelyDeleteDir(dirFile);
                } else {
                    // Listed names that have no metadata key are skipped instead of failing the
                    // whole removal.
                    if (isExistFile(dirFile)) {
                        deleteFile(dirFile);
                    }
                }
            }
        }

        // The parent split is the same as in removeDir, so the entry removed from the parent
        // matches the "name/" form that makeDir inserted.
        int pos = dir.lastIndexOf('/', dir.length() - 2);
        String szParentDir = dir.substring(0, pos + 1);
        String szDirName = dir.substring(pos + 1);

        // 删除目录的元数据及父目录下的目录项
        redisUtil.getCluster().del(dir);
        redisUtil.getCluster().lrem(szParentDir,1, szDirName);
    }

    /**
     * 改变当前工作目录。给出的dir是绝对路径。
     * <p>
     *
     * @param dir 工作目录名
     * @return 无返回值
     * @throws DCFileException 异常说明：
     *                         <ul>
     *                         <li>ERR_REDIS_CONNECT_ERROR Redis连接错误</li>
     *                         <li>ERR_NO_SUCH_FILE_OR_DIR 文件或目录不存在</li>
     *                         <li>ERR_PERMISSION_DENIED 权限不足，不能操作目录</li>
     *                         <li>ERR_INVALID_ARGUMENT 参数非法</li>
     *                         </ul>
     */
	@Override
	public void changeWorkDir(String dir) throws DCFileException {
		// 参数检查
		if (StringUtils.isBlank(dir)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        }

        // dir is not resolved against the current workDir. It must be an absolute key ending in
        // '/', which isExistDir enforces, so any value stored here ends with a slash.
        if (dir.equals(workDir)) {
            return;
        }

        // 目录不存在
        if (!isExistDir(dir)) {
            throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
        }

        // 判断是否有权进入该目录
        if (bUseAuthManager && !authUtil.checkExcetePrivilege(dir)) {
            throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有进入目录的权限");
		}

		// workDir is instance state, so the change affects every later call on this object that
		// uses a relative name.
		workDir = dir;
	}

	/**
	 * 返回内部的Redis工具类对象。
	 * <p>
	 * 
	 * @return redis工具类对象
	 */
	@Override
	public RedisUtil getRedisUtil() {
		return redisUtil;
	}

    /**
     * 返回内部的Auth工具类对象。
     * <p>
     *
     * @return auth工具类对象
     */
    @Override
    public AuthUtil getAuthUtil() {
		return authUtil;
	}

	/**
	 * 返回当前工作目录。
	 * <p>
	 * 
	 * @return 当前路径
	 */
	public String getWorkDir() {
		return workDir;
	}

	/**
	 * 返回是否使用权限控制。
	 * <p>
	 * 
	 * @return 是否使用权限控制
	 */
	public boolean isUseAuthManager() {
		return bUseAuthManager;
	}

	/**
	 * 设置FastDfsUtil工具类对象。
	 * <p>
	 * 
	 * @param newFastDfsUtil FastDfsUtil工具类对象
	 */
	@Override
	public void setFastDfsUtil(FastDfsUtil newFastDfsUtil) {
		// Upload groups are passed to FastDfsUtil only in init, so a replacement set here gets
		// them from this class only if init runs again.
		fastDfsUtil = newFastDfsUtil;
	}

	/**
	 * 设置AuthUtil工具类对象。
	 * <p>
	 * 
	 * @param newAuthUtil AuthUtil工具类对象
	 */
	@Override
	public void setAuthUtil(AuthUtil newAuthUtil) {
		// Replacing AuthUtil changes the identity used for uid, gid and privilege checks. workDir
		// keeps its old value until init or changeWorkDir runs.
		authUtil = newAuthUtil;
	}

	/**
	 * 设置RedisUtil工具类对象。
	 * <p>
	 * 
	 * @param newRedisUtil RedisUtil工具类对象
	 */
	@Override
	public void setRedisUtil(RedisUtil newRedisUtil) {
		redisUtil = newRedisUtil;
	}



	/**
	 * Downloads by FastDFS file id and bypasses the Redis namespace. With no metadata there is no
	 * path to check privileges against, so the call is refused whenever authority control is on.
	 * The bytes come back as stored, without downloadToBuff's decompression step, using the same
	 * one-second back-off and three-attempt bound.
	 */
	@Override
	public byte[] downloadToBuffByFid(String fileId, long offset, long length) throws DCFileException{
		// 参数检查
		if (StringUtils.isBlank(fileId) || offset < 0 || length < 0) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}

		if (bUseAuthManager){
			throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有下载文件的权限");
		}

		int redotimes = 0;
		byte[] buff = null;
		do {
			try {
				buff = fastDfsUtil.download(fileId, offset, length);
			} catch (DCFileException e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				redotimes++;
			}
		} while (buff == null && redotimes < maxRedoTimes);
		if (buff != null) {
			log.info("downloadToBuff success. remote fileId:" + fileId);
		} else {
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Download file data failed","下载文件失败");
		}

		return buff;
	}



	/**
	 * File-id counterpart of downloadToFile. The local target is chosen by the same rules, except
	 * that the file id serves as the file name when a directory is given. FastDfsUtil writes the
	 * content as stored, with no decompression, and the call is refused under authority control.
	 */
	@Override
	public void downloadToFileByFid(String fileId, String local, long offset, long length) throws DCFileException{
		// 参数检查
		if (StringUtils.isBlank(fileId) || StringUtils.isBlank(local) || offset < 0 || length < 0) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}

		String localFileName = null;
		File localFile = new File(local);
		if (local.charAt(local.length() - 1) == '/') {
			if (!localFile.exists()) {
				throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR("本地文件目录不存在");
			}
			localFileName = local + fileId;
		}else{
			if (localFile.exists() && localFile.isDirectory()) {
				if (!localFile.canWrite()) {
					throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有本地下载目录的写权限");
				}

				localFileName = local + "/" + fileId;
			} else {
				int pos = local.lastIndexOf('/');
				if (pos != -1) {
					File localPath = new File(local.substring(0, pos + 1));
					if (!localPath.canWrite()) {
						throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有本地下载目录的写权限");
					}
				}
				localFileName = local;
			}
		}

		// The authority check comes after the local path checks, so local path errors are reported
		// first.
		if (bUseAuthManager){
			throw ERRORS.ERR_PERMISSION_DENIED.ERROR("没有下载文件的权限");
		}

		int redotimes = 0;
		boolean success = false;
		do {
			try {
				fastDfsUtil.download(fileId, localFileName, offset, length);
				success = true;
			} catch (DCFileException e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				redotimes++;
			}
		} while (! success && redotimes < maxRedoTimes);
		if (! success) {
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("Download file data failed","下载文件失败");
		}
		log.info("downloadToFile success. remote fileId:" + fileId + " local filename:" + local);
	}
}
