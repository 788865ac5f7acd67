package com.zenronix.dcfile.service;

import com.zenronix.dcfile.exception.DCFileException;
import com.zenronix.dcfile.util.AuthUtil;
import com.zenronix.dcfile.util.FastDfsUtil;
import com.zenronix.dcfile.util.RedisUtil;

import java.util.List;

/**
 * 
 * @Title: DCFileService.java
 * @Description: PUE服务接口
 */
public interface DCFileService {

	/**
	 * 
	 * @Title：init 
	 * @Description: 初始化服务
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void init() throws DCFileException;
	/**
	 * 
	 * @Title：refresh 
	 * @Description:
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void refresh() throws DCFileException;
	
	/**
	 * 
	 * @Title：upload_by_buff 
	 * @Description: buff文件上传
	 * @param ：@param fileName 文件名
	 * @param ：@param buff 文件内容
	 * @param ：@return  fid
	 * @param ：@throws DCFileException
	 * @return ：String
	 * @throws
	 */
	public String uploadByBuff(String fileName,byte[] buff) throws DCFileException;
	/**
	 * 
	 * @Title：upload_by_file 
	 * @Description: 本地文件上传
	 * @param ：@param fileName 文件名
	 * @param ：@param localFileName 本地文件名
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：String
	 * @throws
	 */
	public String uploadByFile(String fileName,String localFileName) throws DCFileException;
	/**
	 * 
	 * @Title：download_to_buff 
	 * @Description: 下载文件到buff
	 * @param ：@param path
	 * @param ：@param offset
	 * @param ：@param len
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：byte[]
	 * @throws
	 */
	public byte[] downloadToBuff(String path,long offset,long len) throws DCFileException;
	/**
	 * 
	 * @Title：download_to_buff_by_fid 
	 * @Description: 根据file_id下载文件到buff
	 * @param ：@param fid
	 * @param ：@param offset
	 * @param ：@param len
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：byte[]
	 * @throws
	 */
	public byte[] downloadToBuffByFid(String fid,long offset,long len) throws DCFileException;
	/**
	 * 
	 * @Title：download_to_file 
	 * @Description: 下载文件到本地
	 * @param ：@param path
	 * @param ：@param localFileName 本地文件名
	 * @param ：@param offset
	 * @param ：@param len
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void downloadToFile(String path,String localFileName,long offset,long len) throws DCFileException;
	/**
	 * 
	 * @Title：download_to_file_by_fid 
	 * @Description: 根据file_id下载文件到本地
	 * @param ：@param fid
	 * @param ：@param localFileName 本地文件名
	 * @param ：@param offset
	 * @param ：@param len
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void downloadToFileByFid(String fid,String localFileName,long offset,long len) throws DCFileException;
	
	/**
	 * 
	 * @Title：isExistFile 
	 * @Description: 文件是否存在
	 * @param ：@param path
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：boolean
	 * @throws
	 */
	public boolean isExistFile(String path) throws DCFileException;
	/**
	 * Directory counterpart of isExistFile, taking the same kind of path. Like every other
	 * operation in this interface, it reports failure through DCFileException.
	 */
	public boolean isExistDir(String path) throws DCFileException;
	/**
	 * 
	 * @Title：append_by_buff 
	 * @Description: 追加buff到文件
	 * @param ：@param path
	 * @param ：@param buff
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：String
	 * @throws
	 */
	public String appendByBuff(String path,byte[] buff) throws DCFileException;
	
	/**
	 * 
	 * @Title：append_by_file 
	 * @Description: 追加本地文件到文件
	 * @param ：@param path
	 * @param ：@param localFileName 本地文件名
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：String
	 * @throws
	 */
	public String appendByFile(String path,String localFileName) throws DCFileException;
	/**
	 * 
	 * @Title：modify_by_buff 
	 * @Description: 使用buff重写文件
	 * @param ：@param path
	 * @param ：@param offset
	 * @param ：@param buff
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：String
	 * @throws
	 */
	public String modifyByBuff(String path,long offset,byte[] buff) throws DCFileException;
	
	/**
	 * 
	 * @Title：modify_by_file 
	 * @Description: 使用本地文件重写新文件
	 * @param ：@param path
	 * @param ：@param offset
	 * @param ：@param localFileName 本地文件名
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：String
	 * @throws
	 */
	public String modifyByFile(String path,long offset,String localFileName) throws DCFileException;
	/**
	 * 
	 * @Title：create_file 
	 * @Description: 创建新文件
	 * @param ：@param path
	 * @param ：@param buff 文件内容
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：String
	 * @throws
	 */
	public String createFile(String path,byte[] buff) throws DCFileException;
	/**
	 * 
	 * @Title：update_file 
	 * @Description: 修改文件内容
	 * @param ：@param path 
	 * @param ：@param buff 文件内容字节数组
	 * @param ：@return 
	 * @param ：@throws DCFileException 
	 * @return ：String
	 * @throws
	 */
	public String updateFile(String path,byte[] buff) throws DCFileException;
	/**
	 * 
	 * @Title：read_file 
	 * @Description: 读取文件内容，返回字节数组
	 * @param ：@param path
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：byte[]
	 * @throws
	 */
	public byte[] readFile(String path) throws DCFileException;
	/**
	 * 
	 * @Title：delete_file 
	 * @Description: 删除文件
	 * @param ：@param path
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void deleteFile(String path) throws DCFileException;
	/**
	 * 
	 * @Title：batch_delete_file 
	 * @Description: 批量删除文件，遇到错误会停止
	 * @param ：@param paths
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void batchDeleteFile(List<String> paths) throws DCFileException;
	/**
	 * 
	 * @Title：batch_delete_file_no_stop_for_excep 
	 * @Description: 批量删除文件，遇到错误不停止
	 * @param ：@param paths
	 * @param ：@return 返回错误信息列表，无错误返回空列表
	 * @param ：@throws DCFileException
	 * @return ：List<DCFileException>
	 * @throws
	 */
	public List<DCFileException> batchDeleteFileNoStopForExcep(List<String> paths) throws DCFileException;
	/**
	 * 
	 * @Title：move_file 
	 * @Description: 移动文件
	 * @param ：@param srcPath
	 * @param ：@param destPath
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void moveFile(String srcPath,String destPath) throws DCFileException;
	/**
	 * 
	 * @Title：copyFile 
	 * @Description: 复制文件操作
	 * @param ：@param srcPath
	 * @param ：@param destPath
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：String
	 * @throws
	 */
	public String copyFile(String srcPath,String destPath) throws DCFileException;
	
	/**
	 * 
	 * @Title：queryFile 
	 * @Description: 搜索指定目录下的文件，名称包含字符串name，修改时间在startTime至stopTime之间
	 * 如果不指定dirPath（为空），则搜索整个卷
	 * 如果不指定name(为空)，则搜索dirPath下所有文件名
	 * 如果不指定startTime（为空），则搜索1970-01-01~stopTime之间的文件
	 * 如果不指定stopTime（为空），则搜索startTime~现在时间之间的文件
	 * 如果不指定limit(<=0)，则不对返回结果限制个数
	 * @param ：@param dirPath 文件路径
	 * @param ：@param name: like  name
	 * @param ：@param startTime 将会转为  >= startTime
	 * @param ：@param stopTime：将会转为 < stopTime
	 * @param ：@param limit 
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：List<String>
	 * @throws
	 */
	public List<String> queryFile(String dirPath,String name,String startTime,String stopTime,int limit) throws DCFileException;
	
	/**
	 * 
	 * @Title：make_dir 
	 * @Description: 创建目录
	 * @param ：@param path
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void makeDir(String path) throws DCFileException;
	/**
	 * 
	 * @Title：read_dir 
	 * @Description: 读取目录
	 * @param ：@param path
	 * @param ：@return
	 * @param ：@throws DCFileException
	 * @return ：List<String>
	 * @throws
	 */
	public List<String> readDir(String path) throws DCFileException;
	
	/**
	 * 
	 * @Title：read_dir 
	 * @Description: 读取目录，此方法需要指定起始的索引下标
	 * @param ：@param path 目录
	 * @param ：@param offset 起始下标
	 * @param ：@return  返回目录下指定范围的文件。如果offset大于等于目录下文件个数，返回空列表
	 * @param ：@throws DCFileException
	 * @return ：List<String>
	 * @throws
	 */
	public List<String> readDir(String path, int offset) throws DCFileException;
	
	/**
	 * 
	 * @Title：read_dir 
	 * @Description: 读取目录，此方法需要指定返回文件的个数限制和指定起始的索引下标
	 * @param ：@param path 目录
	 * @param ：@param offset 起始下标
	 * @param ：@param limit 最大返回文件数
	 * @param ：@return 返回目录下指定范围的文件列表。如果offset大于等于目录下文件个数，返回空列表
	 * @param ：@throws DCFileException
	 * @return ：List<String>
	 * @throws
	 */
	public List<String> readDir(String path, int offset, int limit) throws DCFileException;
	
	/**
	 * 
	 * @Title：remove_dir 
	 * @Description: 删除目录
	 * @param ：@param path
	 * @param ：@param recursive
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void removeDir(String path,boolean recursive) throws DCFileException;
	/**
	 * 
	 * @Title：change_work_dir 
	 * @Description: 改变工作目录
	 * @param ：@param path
	 * @param ：@throws DCFileException
	 * @return ：void
	 * @throws
	 */
	public void changeWorkDir(String path) throws DCFileException;
	
	/**
	 * Accessors for the helpers an implementation works with. Redis and auth helpers can be read
	 * back and replaced, while the FastDfsUtil can only be set, since no getter is declared for
	 * it.
	 */
	public RedisUtil getRedisUtil();
	public AuthUtil getAuthUtil();
	/**
	 * The parameter name differs from the setter name, but it takes the same FastDfsUtil the
	 * implementation uses for storage calls.
	 */
	public void setFastDfsUtil(FastDfsUtil fdfsUtil) ;
	public void setAuthUtil(AuthUtil authUtil) ;
	public void setRedisUtil(RedisUtil redisUtil);
}
