/*
 * Wraps FastDFS storage calls (upload, ranged download, delete, append, modify) around tracker
 * connections borrowed from a connection pool. Each operation checks out a TrackerServer, builds a
 * StorageClient1 with a null storage server, and makes one client call. It returns the connection
 * to the pool on success and on failure. Non-zero result codes become DCFileException, with code 2
 * mapped to ERR_NO_SUCH_FILE_OR_DIR. init must run before any operation because it creates the
 * pool, and close releases it. Uploads rotate round-robin over the configured groups through the
 * shared curUploadIndex.
 */
package com.zenronix.dcfile.util;

import com.zenronix.dcfile.exception.DCFileException;
import com.zenronix.dcfile.exception.ERRORS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerServer;

public class FastDfsUtil{

	private static final Logger log = Logger.getLogger(FastDfsUtil.class);

	/*连接池implement对象*/
	private AbConnectionPool connectionPool=null;

	/*连接池最小连接数*/
	private int minPoolSize=10;

	/*连接池最大连接数*/
	private int maxPoolSize = 30;

	/*连接池当前连接数*/
	private volatile int nowPoolSize = 0;

	/*获取连接超时后的再次尝试等待获取时间*/
	private int waitTimes = 200;

	/*文件上传的组组列表,多个组用逗号分隔,例如：dcfile,ycgroup1,ycgroup2*/
	private String uploadGroups="";

	/*存放文件上传的组组列表*/
	private String[] uploadGroupsList=null;

	/*是否启用压缩*/
	private boolean enableCompression=false;

	public boolean isEnableCompression() {
		return enableCompression;
	}

	public void setEnableCompression(boolean enableCompression) {
		this.enableCompression = enableCompression;
	}

	/*最大尝试次数*/
	public int maxRedoTimes=3;

	/*当前文件上传组下标*/
	private int curUploadIndex=0;

	public AbConnectionPool getConnectionPool() {
		return connectionPool;
	}

	public void setConnectionPool(AbConnectionPool connectionPool) {
		this.connectionPool = connectionPool;
	}


	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public int getNowPoolSize() {
		return nowPoolSize;
	}

	public void setNowPoolSize(int nowPoolSize) {
		this.nowPoolSize = nowPoolSize;
	}

	public int getWaitTimes() {
		return waitTimes;
	}

	public void setWaitTimes(int waitTimes) {
		this.waitTimes = waitTimes;
	}

	public String getUploadGroups() {
		return uploadGroups;
	}

	public void setUploadGroups(String uploadGroups) {
		this.uploadGroups = uploadGroups;
	}

	public void init(){
		log.info("Init FastDfsUtil. min_pool_size="+minPoolSize+", max_pool_size="+maxPoolSize+", wait_times="+waitTimes+", uploadGroups="+uploadGroups
				+", enableCompression="+enableCompression);
		// The pool is built here rather than in a constructor, so the size, wait-time and group
		// setters only take effect if called before init; until init runs connectionPool is null.
		connectionPool =  new ConnectionPool(minPoolSize, maxPoolSize, waitTimes, "");
		if(StringUtils.isNotBlank(uploadGroups)){
			// The split keeps surrounding whitespace, so "g1, g2" yields "g1" and " g2"; without a
			// non-blank uploadGroups the list stays null and uploads go to no named group.
			uploadGroupsList=uploadGroups.split(",");
			// maxRedoTimes follows the group count, e.g. "g1,g2,g3" gives 3.
			maxRedoTimes=uploadGroupsList.length;
		}
	}

	public String[] getUploadGroupsList() {
		return uploadGroupsList;
	}

	public void setUploadGroupsList(String[] uploadGroupsList) {
		this.uploadGroupsList = uploadGroupsList;
		// Keeps maxRedoTimes equal to the length of the list being installed, matching what init
		// does.
		maxRedoTimes=uploadGroupsList.length;
	}

	public int getCurUploadIndex() {
		return curUploadIndex;
	}

	public void setCurUploadIndex(int curUploadIndex) {
		this.curUploadIndex = curUploadIndex;
	}

	public void close(){
		log.info("Close connection pool.");
		// Relies on init having created the pool.
		connectionPool.poolClose();
	}

	/**
	 * 将buff字节存储到fastdfs
	 * @param buff
	 * @return
	 * @throws DCFileException
	 */
	public String upload(final byte[] buff) throws DCFileException{
		String fileId = null;
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			// A null StorageServer leaves the choice of storage server to the client library via
			// the tracker connection.
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			// With groups configured, the upload targets the group at curUploadIndex and the index
			// then wraps round, e.g. with 3 groups index 2 becomes (2+1)%3 = 0, so successive
			// uploads cycle g1, g2, g3, g1.
			if(uploadGroupsList!=null){
				fileId = client.upload_appender_file1(uploadGroupsList[curUploadIndex], buff, null, null);
				//将下标往后移动一位
				curUploadIndex=(curUploadIndex+1)%uploadGroupsList.length;
			}
            else{
				// Without groups, the three-argument call names no group.
				fileId = client.upload_appender_file1(buff, null, null);
			}
			// The connection goes back to the pool before returning so it can be reused by the
			// next call.
			connectionPool.checkin(trackerServer);
			return fileId;
		} catch (final Exception e) {
			// trackerServer is still null only when checkout itself failed, so there is nothing to
			// return. The group index also advances on failure, so the next upload tries the
			// following group instead of repeating the one that failed.
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			//将下标往后移动一位
			if(uploadGroupsList!=null)
				curUploadIndex=(curUploadIndex+1)%uploadGroupsList.length;
			// Only the message of the underlying exception is carried into the DCFileException.
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}
	}

	/**
	 * 将文件存储到fastdfs
	 * @param filename
	 * @return
	 * @throws DCFileException
	 */
	public String upload(final String filename) throws DCFileException{
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			String fileId = null;
			if(uploadGroupsList!=null){
				// Here filename is a local path whose contents the client reads and uploads; group
				// rotation works exactly as in the byte-array overload.
				fileId = client.upload_appender_file1(uploadGroupsList[curUploadIndex], filename, null, null);
				//将下标往后移动一位
				curUploadIndex=(curUploadIndex+1)%uploadGroupsList.length;
			}
			else{
				fileId = client.upload_appender_file1(filename, null, null);
			}
			connectionPool.checkin(trackerServer);
			return fileId;
		} catch (final Exception e) {
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			//将下标往后移动一位
			if(uploadGroupsList!=null)
				curUploadIndex=(curUploadIndex+1)%uploadGroupsList.length;
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}
	}

	/**
	 * 将文件fileid对应的部分内容下载为buff
	 * @param fileId
	 * @param offset
	 * @param length
	 * @return
	 * @throws DCFileException
	 */
	public byte[] download(final String fileId, final long offset, final long length) throws DCFileException{
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			// Fetches length bytes starting at offset from the stored file.
			final byte[] buff = client.download_file1(fileId, offset, length);
			// A null buffer counts as a failure. The DCFileException thrown here is caught by the
			// first catch clause, which returns the connection and rethrows it unchanged. That
			// catch must stay ahead of the generic one so the error is not re-wrapped.
			if(buff == null){
				throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("下载文件失败");
			}
			connectionPool.checkin(trackerServer);
			return buff;
		} catch(DCFileException e){
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call download to buff interface exception: "+e);
			throw e;
		}
		catch (Exception e) {
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call download to buff interface exception: "+e);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}
	}

	/**
	 * 将文件fileid对应的部分内容下载为文件filename
	 * @param fileId
	 * @param filename
	 * @param offset
	 * @param length
	 * @throws DCFileException
	 */
	public void download(final String fileId, final String filename, final long offset, final long length) throws DCFileException{
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			// The result is a status code written to the local file filename; 0 means success.
			final int result = client.download_file1(fileId, offset, length, filename);
			if(result != 0){
				// Code 2 becomes the dedicated no-such-file error; any other non-zero code is
				// reported with its number.
				if(result==2){
					throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
				}
				throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("下载文件失败,错误码:"+result);
			}
			connectionPool.checkin(trackerServer);
		}catch(DCFileException e){
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call download to file interface exception: "+e);
			throw e;
		} catch (Exception e) {
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call download to file interface exception: "+e);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}
	}

	/**
	 * 删除fastdfs上面的文件
	 * @param fileId
	 * @throws DCFileException
	 */
	public void delete(final String fileId) throws DCFileException{
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			// Uses the same status-code convention as download: 0 succeeds, 2 means the file is
			// missing.
			final int result = client.delete_file1(fileId);
			if(result != 0){
				if(result==2){
					throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
				}
				throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("删除文件失败,错误码:"+result);
			}
			connectionPool.checkin(trackerServer);
		}catch(DCFileException e){
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call delete file interface exception: "+e);
			throw e;
		} catch (Exception e) {
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call delete file interface exception: "+e);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}
	}

	/**
	 * 批量删除文件
	 * @param fileIdList
	 * @throws DCFileException
	 */
	public void batchDelete(List<String> fileIdList) throws DCFileException{
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			int result;
			// One checked-out connection serves every deletion. A missing file (code 2) is only
			// logged and skipped. Any other non-zero code stops the loop, leaving files deleted so
			// far removed and later ones untouched.
			for(String fileId : fileIdList){
				result = client.delete_file1(fileId);
				if(result != 0){
					if(result==2){
						log.warn("删除失败,文件或目录不存在,fileId: "+fileId);
					}else{
						throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("删除文件失败,错误码:"+result);
					}
				}
			}
			connectionPool.checkin(trackerServer);
		}catch(DCFileException e){
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call delete file interface exception: "+e);
			throw e;
		} catch (Exception e) {
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call delete file interface exception: "+e);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}
	}

    /**
     * 批量删除文件,单个文件的删除异常以arr[1]为键记录到excepMaps
     * @param fileIdList 每项为{fileId, 文件标识}
     * @param excepMaps
     * @throws DCFileException
     */
    public void batchDelete(List<String[]> fileIdList, Map<String, DCFileException> excepMaps) throws DCFileException {
        // A null map is replaced by a local one, so deletion errors are still collected but the
        // caller cannot see them.
        if (excepMaps == null) {
            excepMaps = new HashMap<String, DCFileException>();
        }
        TrackerServer trackerServer = null;
        try {
            trackerServer = connectionPool.checkout();
            StorageServer storageServer = null;
            StorageClient1 client = new StorageClient1(trackerServer, storageServer);
            int result;
            // Each entry holds the fileId at index 0 and the key for excepMaps at index 1. A
            // duplicate key overwrites the earlier error.
            for (String[] arr : fileIdList) {
                String fileId = arr[0];
                try {
                    // An exception for one file is recorded under arr[1] and the loop continues,
                    // so one bad file does not stop the rest.
                    result = client.delete_file1(fileId);
                } catch (Exception e) {
                    excepMaps.put(arr[1], ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("删除文件失败, 文件:" + arr[1] + "," + e.getMessage()));
                    continue;
                }
                // Code 2 is only logged; other non-zero codes are recorded in excepMaps rather
                // than thrown.
                if (result != 0) {
                    if (result == 2) {
                        log.warn("删除失败,文件或目录不存在,fileId: " + fileId);
                    } else {
                        excepMaps.put(arr[1], ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("删除文件失败,错误码:" + result + ", 文件:" + arr[1]));
                    }
                }
            }
            connectionPool.checkin(trackerServer);
        } catch (Exception e) {
            if (trackerServer != null) {
                connectionPool.checkin(trackerServer);
            }
            log.error("Call delete file interface exception: " + e);
            throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
        }
    }

	/**
	 * 将buff追加到fileId指定文件末尾
	 * @param fileId
	 * @param buff
	 * @throws DCFileException
	 */
	public void append(final String fileId, final byte[] buff) throws DCFileException{
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			// Appends buff to the end of an existing file; the status code is interpreted the same
			// way as for delete.
			final int result = client.append_file1(fileId, buff);
			if(result != 0){
				if(result==2){
					throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
				}
				throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("追加文件失败,错误码:"+result);
			}
			connectionPool.checkin(trackerServer);
		}catch(DCFileException e){
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call append from buff interface exception: "+e);
			throw e;
		} catch (Exception e) {
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call append from buff interface exception: "+e);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}

	}

	/**
	 * 将文件filename的内容追加到fileId指定文件末尾
	 * @param fileId
	 * @param filename
	 * @throws DCFileException
	 */
	public void append(final String fileId, final String filename) throws DCFileException{
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			// Here filename is a local file whose contents are appended.
			final int result = client.append_file1(fileId, filename);
			if(result != 0){
				if(result==2){
					throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
				}
				throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("追加文件失败,错误码:"+result);
			}
			connectionPool.checkin(trackerServer);
		}catch(DCFileException e){
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call append from file interface exception: "+e);
			throw e;
		} catch (Exception e) {
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call append from file interface exception: "+e);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}
	}

	/**
	 * 将fileId指定文件从offset开始的部分内容修改为buff
	 * @param fileId
	 * @param offset
	 * @param buff
	 * @throws DCFileException
	 */
	public void modify(final String fileId, final long offset, final byte[] buff) throws DCFileException{
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			// Overwrites buff.length bytes of the stored file starting at offset.
			final int result = client.modify_file1(fileId, offset, buff);
			if(result != 0){
				if(result==2){
					throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
				}
				throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("修改文件失败,错误码:"+result);
			}
			connectionPool.checkin(trackerServer);
		}catch(DCFileException e){
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call modify from buff interface exception: "+e);
			throw e;
		} catch (Exception e) {
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call modify from buff interface exception: "+e);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}

	}

	/**
	 * 将fileId指定文件从offset开始的部分内容修改为filename
	 * @param fileId
	 * @param offset
	 * @param filename
	 * @throws DCFileException
	 */
	public void modify(final String fileId, final long offset, final String filename) throws DCFileException{
		TrackerServer trackerServer = null;
		try {
			trackerServer = connectionPool.checkout();
			StorageServer storageServer = null;
			StorageClient1 client = new StorageClient1(trackerServer,storageServer);
			// Overwrites the stored file from offset with the contents of the local file filename.
			final int result = client.modify_file1(fileId, offset, filename);
			if(result != 0){
				if(result==2){
					throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
				}
				throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR("追加文件失败,错误码:"+result);
			}
			connectionPool.checkin(trackerServer);
		}catch(DCFileException e){
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call modify from file interface exception: "+e);
			throw e;
		} catch (Exception e) {
			if(trackerServer!=null)
				connectionPool.checkin(trackerServer);
			log.error("Call modify from file interface exception: "+e);
			throw ERRORS.ERR_JAVA_FASTDFS_ERROR.ERROR(e.getMessage());
		}
	}
}
