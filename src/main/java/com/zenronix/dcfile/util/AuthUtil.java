/*
 * Keeps the identity of one signed-in user and manages the users, groups and per-path permission
 * records held in a Redis cluster. init takes the cluster client from RedisUtil and must run, or
 * setCluster be called, before any other method, because every lookup goes through that one
 * client. Login or setDefaultUser then fill the uid, gid, name, home path and upload-group fields,
 * and the permission checks and root-only admin methods all read this shared uid. Keys follow
 * fixed shapes: user:<name>:info hashes, uid:<n>:info and gid:<n>:info name lookups,
 * group:<name>:info id lookups, uid:sequence and gid:sequence counters, and one list per path
 * whose first entries are permission, uid and gid. Passwords are stored as the hex text that
 * encode produces and are compared after decode.
 */
package com.zenronix.dcfile.util;

import com.zenronix.dcfile.exception.DCFileException;
import com.zenronix.dcfile.exception.ERRORS;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * 用户权限相关的工具类
 * 
 */
public class AuthUtil {
	
	private static final Logger log = Logger.getLogger(AuthUtil.class);
	
	private String authUser = "";                    //用户认证用户名
	/**
	 * Expected in encoded hex form; init replaces it with the decoded text when it is not blank.
	 */
	private String authPassword = "";                //用户认证口令
	private boolean authRelogin = true;              //认证失败之后是否重新登录
	/**
	 * -1 means nobody is logged in: the permission checks throw ERR_AUTH_USER_NOT_LOGIN for a
	 * negative uid unless it equals CommonKeys.ROOT_UID, and the root-only methods compare this
	 * value against ROOT_UID.
	 */
	private int uid = -1;                            //当前用户ID
	private int gid = -1;                            //当前组ID
	private String userName = "";                    //当前用户名
	private String groupName = "";                   //当前组名
	private String homePath = "";                    //当前用户基目录
	/**
	 * Copied from the groups field of the user hash as stored, without splitting it.
	 */
	private String uploadGroups = "";                //当前用户可上传组信息
	
	
	/**
	 * Stays null until init or setCluster sets it, and every Redis call in this class goes through
	 * it.
	 */
	private JedisCluster cluster = null;             //redis cluster客户端  
	
	/**
	 * Injected by Spring; init takes the cluster from it, and alterUserHomepath asks it for the
	 * cluster again for each directory it creates.
	 */
	@Autowired
	private RedisUtil redisUtil; // redis Cluster客户端
	
	/**
	 * 初始化绑定redis cluster
	 * @break Dcfile : ERR_INVALID_ARGUMENT
	 * */
	public void init() throws DCFileException {
		log.info("Init auth service.");
		// Binding must happen before Login or any query, because every method reads this field.
		cluster = redisUtil.getCluster();		
		
		// A blank password is left as it is; otherwise it must be non-empty even-length hex, or
		// decode throws ERR_INVALID_ARGUMENT and init fails.
		if(StringUtils.isNotBlank(authPassword)) {
			authPassword = decode(authPassword, CommonKeys.PRIVATE_KEY);
		}
		
		log.info("Login auth service success.");
	}
	
	/**
	 * 用户认证
	 * @param authUser: 用户名 authPassword: 用户密码
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_REDIS_CONNECT_ERROR, ERR_USER_NOT_EXIST, ERR_AUTH_LOGIN_ERROR
	 * */
	public void Login(String authUser, String authPassword) throws DCFileException {
		if(StringUtils.isBlank(authUser) || StringUtils.isBlank(authPassword)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		
		List<String> values = null;
		try {
			// hmget returns values in the order the fields are named: index 0 is uid, 1 gid, 2
			// password, 3 homepath and 4 groups. A missing hash gives a list of nulls, not an
			// exception.
			values = cluster.hmget("user:" + authUser + ":info", "uid", "gid", "password", "homepath", "groups");
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		// A null uid is taken to mean that no hash exists for this user.
		if(values.get(0) == null) {
			throw ERRORS.ERR_USER_NOT_EXIST.ERROR();
		}
		
		//密码认证
		String szPassword = decode(values.get(2), CommonKeys.PUBLIC_KEY);
		// userAdd stores the password through encode with PRIVATE_KEY, so decoding with PUBLIC_KEY
		// must return the plain text for this match to succeed; the two keys are exponents that
		// have to undo each other modulo 161.
		if(!authPassword.equals(szPassword)) {
			throw ERRORS.ERR_AUTH_LOGIN_ERROR.ERROR();
		}
		
		//修改用户信息
		this.uid = Integer.parseInt(values.get(0));
		// These assignments, and the uid assignment above them, happen only after the password has
		// matched, so a failed login keeps the previous identity.
		this.gid = Integer.parseInt(values.get(1));
		this.userName = authUser;	
		// The group name comes from the gid:<n>:info lookup and is null when that gid has no name
		// entry.
		this.groupName = getGroupByGid(gid);
		this.homePath = values.get(3);
		this.uploadGroups = values.get(4);	
		
		log.info("Login success.");
	}
	
	/**
	 * 设置默认用户
	 * @param uid 用户ID, gid 用户组ID, userName用户名, groupName用户组名
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_REDIS_CONNECT_ERROR, ERR_USER_NOT_EXIST
	 * */
	public void setDefaultUser(int uid, int gid, String userName, String groupName) throws DCFileException {
		// Negative ids are refused, so this method cannot set the not-logged-in value -1.
		if(uid < 0 || gid < 0 || StringUtils.isBlank(userName) || StringUtils.isBlank(groupName)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		
		//初始化用户信息
		this.uid = uid;
		// The identity is assigned before the Redis lookup, so it stays in place even when the
		// lookup below throws.
		this.gid = gid;
		this.userName = userName;		
		this.groupName = groupName;
		
		List<String> values = null;
		try {
			// Only homepath and groups are read here; the uid and gid come from the caller and are
			// not compared with the stored hash.
			values = cluster.hmget("user:" + userName + ":info", "homepath", "groups");
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		if(values.get(0) == null) {
			throw ERRORS.ERR_USER_NOT_EXIST.ERROR();
		}
		
		//修改用户信息
		this.homePath = values.get(0);
		this.uploadGroups = values.get(1);
	}
	
	/**
	 * 根据用户id查询用户名
	 * @param uid 用户ID
	 * @return 返回用户名
	 * @break none
	 * */
	public String getUserByUid(int uid) {
		// Returns null when no name is stored for the id; connection errors are not turned into
		// DCFileException here.
		return cluster.get("uid:" + uid + ":info");
	}
	
	/**
	 * 根据组id查询用户组名
	 * @param gid 用户组ID
	 * @return 返回用户组名
	 * @break none
	 * */
	public String getGroupByGid(int gid) {
		// Returns null when the gid has no name entry, for example after groupDel.
		return cluster.get("gid:" + gid + ":info");
	}

	/**
	 * 检查当前用户是否对文件具有写权限
	 * @param filename 文件(或目录)的完整路径
	 * @return 是否具有写权限
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_AUTH_USER_NOT_LOGIN, ERR_REDIS_CONNECT_ERROR
	 * */
	public boolean checkWritePrivilege(String filename) throws DCFileException {
		if(StringUtils.isBlank(filename)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}		
		
		//root具有所有权限直接返回true
		if(this.uid == CommonKeys.ROOT_UID) {
			return true;
		} else if(this.uid < 0) {
			throw ERRORS.ERR_AUTH_USER_NOT_LOGIN.ERROR();
		}
		
		List<String> values = null;
		try {
			// A path key is a list whose first three entries are the permission hex string, the
			// owner uid and the gid, and lrange 0..2 fetches exactly those. A path with no list
			// gives an empty result, and get(0) then throws IndexOutOfBoundsException.
			values = cluster.lrange(filename, 0, 2);
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		// The first two characters are skipped and the rest is read as hex, so each hex digit is
		// one class. Counting from the right, the digits are others, group, owner and then a type
		// digit. Example: 0x1644 parses to 0x1644.
		int permission = Integer.parseInt(values.get(0).substring(2), 16);
		int uid = Integer.parseInt(values.get(1));
		int gid = Integer.parseInt(values.get(2));
		
		// Only one class applies, in the order owner, then group, then others, so an owner without
		// the owner bit is denied even when the others bit is set. Example: for 0x1644, a group
		// member gets 0x1644 & 0x0020 = 0, so write is denied.
		if(uid == this.uid) {
			return ((permission & 0x0200) != 0);
		} else if(gid == this.gid) {
			return ((permission & 0x0020) != 0);
		} else {
			return ((permission & 0x0002) != 0);
		}
	}
	
	/**
	 * 检查当前用户是否对文件具有读权限
	 * @param filename 文件(或目录)的完整路径
	 * @return 是否具有读权限
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_AUTH_USER_NOT_LOGIN, ERR_REDIS_CONNECT_ERROR
	 * */
	public boolean checkReadPrivilege(String filename) throws DCFileException {
		if(StringUtils.isBlank(filename)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		
		//root具有所有权限直接返回true
		if(this.uid == CommonKeys.ROOT_UID) {
			return true;
		} else if(this.uid < 0) {
			throw ERRORS.ERR_AUTH_USER_NOT_LOGIN.ERROR();
		}
		
		List<String> values = null;
		try {
			values = cluster.lrange(filename, 0, 2);
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		int permission = Integer.parseInt(values.get(0).substring(2), 16);
		int uid = Integer.parseInt(values.get(1));
		int gid = Integer.parseInt(values.get(2));
		
		// Read uses the 4 bit of each digit. For 0x1644, a caller who is neither owner nor group
		// member gets 0x1644 & 0x0004 = 4, so read is allowed.
		if(uid == this.uid) {
			return ((permission & 0x0400) != 0);
		} else if(gid == this.gid) {
			return ((permission & 0x0040) != 0);
		} else {
			return ((permission & 0x0004) != 0);
		}
	}
	
	/**
	 * 检查当前用户是否对文件具有可执行权限
	 * @param filename 文件(或目录)的完整路径
	 * @return 是否具有可执行权限
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_AUTH_USER_NOT_LOGIN, ERR_REDIS_CONNECT_ERROR
	 * */
	public boolean checkExcetePrivilege(String filename) throws DCFileException {
		if(StringUtils.isBlank(filename)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		
		//root具有所有权限直接返回true
		if(this.uid == CommonKeys.ROOT_UID) {
			return true;
		} else if(this.uid < 0) {
			throw ERRORS.ERR_AUTH_USER_NOT_LOGIN.ERROR();
		}
		
		List<String> values = null;
		try {
			values = cluster.lrange(filename, 0, 2);
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		int permission = Integer.parseInt(values.get(0).substring(2), 16);
		int uid = Integer.parseInt(values.get(1));
		int gid = Integer.parseInt(values.get(2));
		
		// Execute uses the 1 bit of each digit. For the owner, 0x1755 & 0x0100 is nonzero, while
		// 0x1644 & 0x0100 is zero.
		if(uid == this.uid) {
			return ((permission & 0x0100) != 0);
		} else if(gid == this.gid) {
			return ((permission & 0x0010) != 0);
		} else {
			return ((permission & 0x0001) != 0);
		}
	}
	
	
	
	
	//--------------------------------------------------------------------------------------------------- password encode/decode
	/**
     * 实现a^b % m
     * @param  a 底数  b 指数   m 模数
     * @return 返回a^b % m的结果
     */
    private int mod(int a, int b, int m) {	
        // Computes a^b mod m with b repeated multiplications, reducing after each step so r stays
        // below m; b of 0 returns 1. Example: mod(2, 3, 161) goes 2, 4, 8 and returns 8.
        int r = 0x01;

        for (int j = 0; j < b; j++) {	
            // With a at most 255, one hex pair, and r below 161, the product stays well inside int
            // range.
            r = (r*a)%m;
        }
        return r;
    }
    
    /**
     * 密码加密
     * @param text 明文, keyType 密钥
     * @return 返回加密后的密文
     * @break none
     */
    public String encode(String text, int keyType)  {
    	// Each character is cast to byte, raised to the key power modulo 161 and written as two
    	// uppercase hex digits. Results lie between 0 and 160, so every character takes exactly
    	// two digits. Example with a key of 1: 'A' (65) stays 65 and is written as 41.
    	StringBuilder sb=new StringBuilder();  
    	int len = text.length();
    	int code[] = new int[len];
    	
    	for(int i=0;i<len;i++){  
    	code[i]=mod((byte)text.charAt(i), keyType, 161); //将明文字符转换为byte类型后加密
    	sb.append(String.format("%02X", code[i]));  
    	}  

    	return sb.toString();
    }

    /**
     * 密码解密
     * @param text 密文, keyType 密钥
     * @return 返回解密后的明文
     * @break Dcfile : ERR_INVALID_ARGUMENT
     */
    private String decode(String text, int keyType) throws DCFileException {
    	int len = text.length();
    	int code = 0;
    	
    	// The text must be non-empty with even length because each plain character comes from one
    	// two-digit hex pair.
    	if(len == 0 || len%2 != 0) throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
    	
    	StringBuilder sb=new StringBuilder();
    	for(int i=0;i<len;i+=2){  
    		// The first character of each pair must be a letter or digit. Any pair that
    		// Integer.parseInt cannot read as hex throws NumberFormatException instead.
    		if(!Character.isLetterOrDigit(text.charAt(i))) throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
        	code=mod(Integer.parseInt(text.substring(i,i+2),16),keyType,161); //每两位十六进制解密为一个字符
        	// The pair value raised to the key power modulo 161 becomes the character code, so
        	// results stay between 0 and 160.
        	sb.append((char)code);
        } 
    	
        return sb.toString();
    }

	
	
	
	
	//--------------------------------------------------------------------------------------------------- associated operator
	/**
	 * 检查名称中是否包括非字母、数字和下划线的字符
	 * @param name 需要检测的名称
	 * @return 返回名称是否合法
	 * @break none
	 * */
	public boolean checkValid(String name) {
		// \W matches any character outside letters, digits and underscore, so the name is valid
		// when no such character appears. An empty string counts as valid, which is why callers
		// test for blank first.
		return !Pattern.matches(".*\\W+.*", name);
	}
	
	
	//--------------------------------------------------------------------------------------------------- groups operator

	
	/**
	 * 添加用户组
	 * @param group 用户组名
	 * @return none
	 * @notice 只有root用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_GROUP_ALREADY_EXIST, ERR_REDIS_CONNECT_ERROR
	 * */
	public void groupAdd(String group) throws DCFileException {
		if(StringUtils.isBlank(group) || !checkValid(group)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
		
		try {
			// exists runs inside the try so that a lost connection becomes
			// ERR_REDIS_CONNECT_ERROR; the writes below are outside it.
			if(cluster.exists("group:" + group + ":info")) throw ERRORS.ERR_GROUP_ALREADY_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}

		// INCR on gid:sequence yields the next id, starting at 1 when the counter is absent. Both
		// the name-to-id key and the id-to-name key are written so either direction can be looked
		// up.
		Long gid = cluster.incr("gid:sequence");
		cluster.set("group:" + group + ":info", gid.toString());
		cluster.set("gid:" + gid.toString() + ":info", group);
	}
	
	/**
	 * 修改用户组名
	 * @param group 用户组名, newGroup 用户组新名称
	 * @return none
	 * @notice 只有root用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_GROUP_ALREADY_EXIST, ERR_REDIS_CONNECT_ERROR
	 * */
	public void groupMod(String group, String newGroup) throws DCFileException {
		if(StringUtils.isBlank(group) || StringUtils.isBlank(newGroup) || !checkValid(group) || !checkValid(newGroup)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
		if(group.equals(CommonKeys.ROOT)) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("The root user is not allowed to be modified", "root用户组不允许被修改");
		
		String szGid = null;
		try {
			szGid = cluster.get("group:" + group + ":info");
			if(szGid == null) throw ERRORS.ERR_GROUP_NOT_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		// The new name is written before the old key is deleted, and gid:<n>:info is overwritten,
		// so the id is kept and every user and path holding that gid now resolves to the new name.
		if(cluster.exists("group:" + newGroup + ":info")) throw ERRORS.ERR_GROUP_ALREADY_EXIST.ERROR(); 
		
		cluster.set("group:" + newGroup + ":info", szGid);
		cluster.set("gid:" + szGid + ":info", newGroup);
		cluster.del("group:" + group + ":info");
		
	}
	
	/**
	 * 删除用户组
	 * @param group 用户组名
	 * @return none
	 * @notice 只有root用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_GROUP_NOT_EXIST, ERR_REDIS_CONNECT_ERROR
	 * */
	public void groupDel(String group) throws DCFileException {
		if(StringUtils.isBlank(group)  || !checkValid(group)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
		if(group.equals(CommonKeys.ROOT)) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("The root user is not allowed to be deleted", "root用户组不允许被删除");
		
		String szGid = null;
		try {
			szGid = cluster.get("group:" + group + ":info");
			if(szGid == null) throw ERRORS.ERR_GROUP_NOT_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		
		// Only the two name keys are removed. User hashes and path lists that still hold this gid
		// are left as they are, and getGroupByGid then returns null for them.
		cluster.del("group:" + group + ":info");
		cluster.del("gid:" + szGid + ":info");	
	}
	
	/**
	 * 查询所有用户组
	 * @param none
	 * @return 所有用户组json格式
	 * @break Dcfile : ERR_GROUP_NOT_EXIST, ERR_REDIS_CONNECT_ERROR
	 * */
	public String queryAllGroup() throws DCFileException {
		String szMaxGid = null;
		try {
			// gid:sequence holds the highest id ever issued, so it bounds the scan; when it is
			// absent, no group was ever added.
			szMaxGid = cluster.get("gid:sequence");
			if(szMaxGid == null) throw ERRORS.ERR_GROUP_NOT_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		String data = "[";
        String group = null;
        // Ids are scanned from 0 up to the counter with one GET each, skipping deleted ids. A
        // length above 1 means something already follows the opening bracket, so a comma is needed
        // first. Example: with ids 1 and 3 present and 2 deleted, the result holds two objects.
        for(Integer gid = 0; gid <= Integer.parseInt(szMaxGid); gid++) {
        	group = cluster.get("gid:" + gid.toString() + ":info");
        	if(group != null) {
        		if(data.length() > 1) data += ",";
        		data += "{\"gid\":\"" + gid.toString() + "\", \"group\":\"" + group + "\"}";
        	}
        }
        data += "]";
		
        return data;
	}
	
	/**
	 * 根据用户组名查询用户组
	 * @param group 用户组名
	 * @return 该用户组json格式
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_GROUP_NOT_EXIST, ERR_REDIS_CONNECT_ERROR
	 * */
	public String queryGroup(String group) throws DCFileException {
		if(StringUtils.isBlank(group) || !checkValid(group)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		
		String szGid = null;
		try {
			szGid = cluster.get("group:" + group + ":info");
			if(szGid == null) throw ERRORS.ERR_GROUP_NOT_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		
		// The gid is the stored string and is quoted in the JSON like the name.
		String data = "{\"gid\":\"" + szGid + "\", \"group\":\"" + group + "\"}";
		return data;
	}
	
	/**
	 * 查询所有用户组名称
	 * @return 所有用户组json格式
	 * @break Dcfile : ERR_GROUP_NOT_EXIST, ERR_REDIS_CONNECT_ERROR
	 * **/
	public String queryAllGroupName() throws DCFileException {
		String szMaxGid = null;
		try {
			szMaxGid = cluster.get("gid:sequence");
			if(szMaxGid == null) throw ERRORS.ERR_GROUP_NOT_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}

		String data = "[";
        String group = null;
        // Same scan as queryAllGroup, but only the names are emitted, e.g. ["a","b"].
        for(Integer gid = 0; gid <= Integer.parseInt(szMaxGid); gid++) {
        	group = cluster.get("gid:" + gid.toString() + ":info");
        	if(group != null) {
        		if(data.length() > 1) data += ",";
        		data += "\"" + group + "\"";
        	}
        }
        data += "]";
		
        return data;
	}
	
	//--------------------------------------------------------------------------------------------------- users operator
	

	
	/**
	 * 添加用户
	 * @param user 用户名, password 密码, group 用户组, upGroups 允许上传组,不同组以';'分割
	 * @return none
	 * @notice 只有root用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_USER_ALREADY_EXIST, ERR_GROUP_NOT_EXIST
	 * */
	public void userAdd(String user, String password, String group, String upGroups) throws DCFileException {
		// upGroups may be empty but not null, and the group name is only looked up, not passed
		// through checkValid.
		if(StringUtils.isBlank(user) || StringUtils.isBlank(password) || StringUtils.isBlank(group) || !checkValid(user) || upGroups == null) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");

		try {
			if(cluster.exists("user:" + user + ":info")) throw ERRORS.ERR_USER_ALREADY_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		
		//检查文件目录存储路径是否存在
		String homepath = "/" + user + "/";
		// An existing list under /<user>/ blocks the add even when no user hash exists for that
		// name.
		if(cluster.exists(homepath)) throw ERRORS.ERR_USER_ALREADY_EXIST.ERROR("Homepath already exist", "用户目录已存在"); 
		
		//查询组对应的gid
		String szGid = cluster.get("group:" + group + ":info");
		if(szGid == null) throw ERRORS.ERR_GROUP_NOT_EXIST.ERROR(); 
		
		//密码加密
		String text = encode(password, CommonKeys.PRIVATE_KEY);
		
		//更新用户信息
		Long uid = cluster.incr("uid:sequence");
		// The uid comes from INCR on uid:sequence. The hash stores the password encoded with
		// PRIVATE_KEY, the form that Login decodes with PUBLIC_KEY.
		Map<String, String> hash = new HashMap<String, String>();
		hash.put("uid", uid.toString());
		hash.put("gid", szGid);
		hash.put("password", text);
		hash.put("homepath", homepath);
		hash.put("groups", upGroups);
		cluster.hmset("user:" + user + ":info", hash);
		// The reverse entry lets getUserByUid and queryAllUser map the id back to a name.
		cluster.set("uid:" + uid.toString() + ":info", user);
		
		//添加用户目录
		Long timestamp = new Date().getTime()/1000;
		// The new directory list gets eight header entries in this order: permission, owner uid,
		// gid, size, two copies of the timestamp in Unix seconds, and the two CommonKeys directory
		// entries. Child names follow from index 8, which is where ChangeDirAttributes starts
		// reading.
		cluster.rpush(homepath, CommonKeys.PERMISSION_DIR, uid.toString(), szGid, CommonKeys.DIR_SIZE, timestamp.toString(), timestamp.toString(), CommonKeys.DIR_CUR_DIR, CommonKeys.DIR_PARENT_DIR);
		// The directory name, with its trailing slash, is appended to the root list as a child.
		cluster.rpush("/", user + "/");

	}
	
	/**
	 * 修改用户名
	 * @param user 用户名, newUser 用户新名称
	 * @return none
	 * @notice 只有root用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_USER_ALREADY_EXIST, ERR_REDIS_CONNECT_ERROR, ERR_USER_NOT_EXIST
	 * */
	public void alterUserName(String user, String newUser) throws DCFileException {
		if(StringUtils.isBlank(user) || StringUtils.isBlank(newUser) || !checkValid(user) || !checkValid(newUser)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
		if(user.equals(CommonKeys.ROOT)) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("The root user is not allowed to be modified", "root用户不允许被修改");

		List<String> values = null;
		try {
			// All five fields are read so the hash can be written again unchanged under the new
			// key.
			values = cluster.hmget("user:" + user + ":info", "uid", "gid", "password", "homepath", "groups");
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		if(values.get(0) == null) {
			throw ERRORS.ERR_USER_NOT_EXIST.ERROR();
		}
		if(cluster.exists("user:" + newUser + ":info")) throw ERRORS.ERR_USER_ALREADY_EXIST.ERROR();
		
		// The old hash is deleted before the new one is written. The homepath field keeps the old
		// path, and directory lists are not renamed.
		cluster.del("user:" + user + ":info");
		// The uid keeps its number; only its name mapping moves to the new name.
		cluster.set("uid:" + values.get(0) + ":info", newUser);
		
		Map<String, String> hash = new HashMap<String, String>();
		hash.put("uid", values.get(0));
		hash.put("gid", values.get(1));
		hash.put("password", values.get(2));
		hash.put("homepath", values.get(3));
		hash.put("groups", values.get(4));
		cluster.hmset("user:" + newUser + ":info", hash);
		
	}
	
	/**
	 * 修改密码
	 * @param user 用户名, newPassword 用户密码
	 * @return none
	 * @notice 只有root用户和当前用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_REDIS_CONNECT_ERROR, ERR_USER_NOT_EXIST
	 * */
	public void alterPassword(String user, String newPassword) throws DCFileException {
		// checkValid on the new password limits it to letters, digits and underscore, so each
		// character fits in the single byte that encode uses.
		if(StringUtils.isBlank(user) || StringUtils.isBlank(newPassword) || !checkValid(user) || !checkValid(newPassword)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		// A caller who is not root may change only their own password, matched against the name
		// held from Login or setDefaultUser.
		if(this.uid != CommonKeys.ROOT_UID && !this.userName.equals(user)) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root and user itself can use", "只有root用户和当前用户才有此权限");
		
		String szUid = null;
		try {
			szUid = cluster.hget("user:" + user + ":info", "uid");
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		if(szUid == null) throw ERRORS.ERR_USER_NOT_EXIST.ERROR();
		
		String text = encode(newPassword, CommonKeys.PRIVATE_KEY);
		cluster.hset("user:" + user + ":info", "password", text);
	}
	
	/**
	 * 修改用户组
	 * @param user 用户名, newGroup 用户组
	 * @return none
	 * @notice 只有root用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_REDIS_CONNECT_ERROR, ERR_USER_NOT_EXIST, ERR_GROUP_NOT_EXIST
	 * */
	public void alterUserGroup(String user, String newGroup) throws DCFileException {
		if(StringUtils.isBlank(user) || StringUtils.isBlank(newGroup) || !checkValid(user) || !checkValid(newGroup)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
		
		try {
			// Only the gid field of the hash changes. Existing path lists keep their stored gid,
			// and the group fields of this object are not refreshed.
			if(!cluster.exists("user:" + user + ":info")) throw ERRORS.ERR_USER_NOT_EXIST.ERROR();
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		
		//查询组对应的gid
		String szGid = cluster.get("group:" + newGroup + ":info");
		if(szGid == null) throw ERRORS.ERR_GROUP_NOT_EXIST.ERROR();
		
		//更新用户所属组
		cluster.hset("user:" + user + ":info", "gid", szGid);
	}
	
	/**
	 * 修改用户基目录路径
	 * @param user 用户名, newHomepath 新基目录路径
	 * @return none
	 * @notice 只有root用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_REDIS_CONNECT_ERROR, ERR_USER_NOT_EXIST
	 * */
	public void alterUserHomepath(String user, String newHomepath) throws DCFileException {
		// isEmpty is used here, so a path made of spaces passes this test but then fails the
		// leading '/' check.
		if(StringUtils.isBlank(user) || !checkValid(user) || StringUtils.isEmpty(newHomepath)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		
		if(newHomepath.charAt(0) != '/') throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		// A missing trailing slash is added to follow the rule that directory keys end in '/':
		// /data/u becomes /data/u/.
		if(newHomepath.charAt(newHomepath.length() - 1) != '/') newHomepath += "/";
		// Arguments are checked before the root check, so a bad path is reported as invalid even
		// for a caller who is not root.
		if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
		
		List<String> values = null;
		try {
			values = cluster.hmget("user:" + user + ":info", "uid", "gid");
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		if(values.get(0) == null) {
			throw ERRORS.ERR_USER_NOT_EXIST.ERROR();
		}
		// An existing target is refused, so for a path such as /data/u/ the loop below ends by
		// creating exactly that key, which the lset calls rely on.
		if(cluster.exists(newHomepath)) throw ERRORS.ERR_FILE_OR_DIR_ALREADY_EXIST.ERROR();
		
		//新目录不存在自动创建目录
		String szDir = null;
		String szParentDir = "/";
		String szDirName = null;
		Long timestamp = new Date().getTime()/1000;
		// split drops the trailing empty piece, and index 0 is the empty text before the leading
		// '/'. /data/u/ therefore yields data and then u, building /data/ and then /data/u/.
		String dirs[] = newHomepath.split("/");
		for(int i = 1; i < dirs.length; i++) {
			szDirName = dirs[i] + "/";
			szDir = szParentDir + szDirName;
			if(cluster.exists(szDir)) {
				szParentDir = szDir;
				continue;
			}
			// SETNX returns 1 only to the client that creates the lock key. A 0 means another
			// client holds it, and the method stops, leaving any directories it already made.
			long lock = redisUtil.getCluster().setnx("lock:" + szDir, "1");  //加锁
			if(lock == 0) {
				throw ERRORS.ERR_WRITE_FILE_CONFLICT.ERROR("其它客户端正在创建该目录");
			}
			// New directories get owner and group 0 and the same eight-entry header as userAdd.
			// Each is linked as a child of its parent list before the lock key is removed.
			redisUtil.getCluster().rpush(szDir, CommonKeys.PERMISSION_DIR, "0", "0", CommonKeys.DIR_SIZE, timestamp.toString(), timestamp.toString(), CommonKeys.DIR_CUR_DIR, CommonKeys.DIR_PARENT_DIR);
			redisUtil.getCluster().rpush(szParentDir, szDirName);
			redisUtil.getCluster().del("lock:" + szDir);
			szParentDir = szDir;
		}
        	
		// Intermediate directories keep owner 0; only the final directory is handed to the user,
		// through index 1 for uid and index 2 for gid.
		cluster.lset(newHomepath, 1, values.get(0));		//新目录设置uid
		cluster.lset(newHomepath, 2, values.get(1));		//新目录设置gid
		cluster.hset("user:" + user + ":info", "homepath", newHomepath);		//记录新基目录
		
	}
	
	/**
	 * 修改用户拥有上传权限的组
	 * @param user 用户名, newGroup 可上传组，以';'分割
	 * @return none
	 * @notice 只有root用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_REDIS_CONNECT_ERROR, ERR_USER_NOT_EXIST
	 * */
	public void alterUserUpGroups(String user, String newUpGroups) throws DCFileException {
		// An empty string is accepted and clears the upload groups. The value is stored without
		// checking that the named groups exist.
		if(StringUtils.isBlank(user) || !checkValid(user) || newUpGroups == null) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
		
		try {
			if(!cluster.exists("user:" + user + ":info")) throw ERRORS.ERR_USER_NOT_EXIST.ERROR();
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		cluster.hset("user:" + user + ":info", "groups", newUpGroups);
	}
	
	/**
	 * 删除用户
	 * @param user 用户名
	 * @return none
	 * @notice 只有root用户有权限操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_PERMISSION_DENIED, ERR_REDIS_CONNECT_ERROR, ERR_USER_NOT_EXIST
	 * */
	public void userDel(String user) throws DCFileException {
		if(StringUtils.isBlank(user) || !checkValid(user)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
		if(user.equals(CommonKeys.ROOT)) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("The root user is not allowed to be deleted", "root用户不允许被删除");
		
		String szUid = null;
		try {
			szUid = cluster.hget("user:" + user + ":info", "uid");
			if(szUid == null) throw ERRORS.ERR_USER_NOT_EXIST.ERROR();
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}

		// Only the user hash and the uid name entry are removed. The home directory list and its
		// entry in the parent list remain, and uid:sequence is not lowered, so the id is not
		// issued again.
		cluster.del("user:" + user + ":info");
		cluster.del("uid:" + szUid + ":info");
	}
	
	/**
	 * 查询所有用户
	 * @return 所有用户json格式
	 * @break Dcfile : ERR_USER_NOT_EXIST, ERR_REDIS_CONNECT_ERROR
	 * */
	public String queryAllUser() throws DCFileException {
        
		String szMaxUid = null;
		try {
			// uid:sequence bounds the scan; when it is absent, no user was ever added.
			szMaxUid = cluster.get("uid:sequence");
			if(szMaxUid == null) throw ERRORS.ERR_USER_NOT_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		String data = "[";
		String user = null;
        for(Integer uid = 0; uid <= Integer.parseInt(szMaxUid); uid++) {
        	user = cluster.get("uid:" + uid.toString() + ":info");
        	if(user != null) {
        		// A name whose hash has no uid is skipped, so only complete users appear in the
        		// result.
        		List<String> values = cluster.hmget("user:" + user + ":info", "uid", "gid", "homepath", "groups");
        		if(values.get(0) != null) {
        			// The gid is turned into a name for each user; a gid without a name entry
        			// appears as the text null in the JSON.
        			String group = cluster.get("gid:" + values.get(1) + ":info");
            		if(data.length() > 1) data += ",";
            		data += "{\"uid\":\"" + values.get(0) + "\", \"username\":\"" + user + "\", \"group\":\"" + group + "\", \"homepath\":\"" + values.get(2) + "\", \"upgroups\":\"" + values.get(3) + "\"}";
        		}
        		
        	}
        }
        data += "]";
		
        return data;
	}
	
	/**
	 * 根据用户名查询用户
	 * @param user 用户名
	 * @return 该用户json格式
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_REDIS_CONNECT_ERROR, ERR_USER_NOT_EXIST
	 * */
	public String queryUser(String user) throws DCFileException {
		if(StringUtils.isBlank(user) || !checkValid(user)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		
		List<String> values = null;
		try {
			values = cluster.hmget("user:" + user + ":info", "uid", "gid", "homepath", "groups");
			if(values.get(0) == null) throw ERRORS.ERR_USER_NOT_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		// As in queryAllUser, an unknown gid makes the group field the text null.
		String group = cluster.get("gid:" + values.get(1) + ":info");
		String data = "{\"uid\":\"" + values.get(0) + "\", \"username\":\"" + user + "\", \"group\":\"" + group + "\", \"homepath\":\"" + values.get(2) + "\", \"upgroups\":\"" + values.get(3) + "\"}";
		
		return data;
	}
	
	/**
	 * 查询所有用户名称
	 * @return 所有用户名称json格式
	 * @break Dcfile : ERR_USER_NOT_EXIST, ERR_REDIS_CONNECT_ERROR
	 * */
	public String queryAllUserName() throws DCFileException {
        
		String szMaxUid = null;
		try {
			szMaxUid = cluster.get("uid:sequence");
			if(szMaxUid == null) throw ERRORS.ERR_USER_NOT_EXIST.ERROR(); 
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		
		String data = "[";
		String user = null;
        // Same id scan as queryAllUser, but names are emitted without reading each user's hash.
        for(Integer uid = 0; uid <= Integer.parseInt(szMaxUid); uid++) {
        	user = cluster.get("uid:" + uid.toString() + ":info");
        	if(user != null) {
        		if(data.length() > 1) data += ",";
        		data += "\"" + user + "\"";
        	}
        }
        data += "]";
		
        return data;
	}

	
	//--------------------------------------------------------------------------------------------------- files operator	

	
	/**
	 * 获取文件属性
	 * @param file 文件名(必须为相对于用户基目录的路径全称)
	 * @return 返回文件属性信息
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_REDIS_CONNECT_ERROR, ERR_NO_SUCH_FILE_OR_DIR
	 * */
	public String queryFileAttributes(String file) throws DCFileException {
		if(StringUtils.isBlank(file)) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		
		try {
			if(!cluster.exists(file)) throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		  
		// The owner and group ids are mapped to names, and an unknown id shows as null. The
		// permission is returned exactly as stored, e.g. 0x1644.
		List<String> values = cluster.lrange(file, 0, 2);
		String user = cluster.get("uid:"+values.get(1)+":info");
		String group = cluster.get("gid:"+values.get(2)+":info");
		String data = "{\"username\":\"" + user + "\", \"group\":\"" + group + "\", \"permission\":\"" + values.get(0) + "\"}";
		
		return data;
	}
	
	/**
	 * 修改文件属性
	 * @param file 文件名(必须为相对于用户基目录的路径全称), user 修改文件所属用户名(null则不修改), group 修改文件所属用户组(null则不修改), mode 修改文件操作权限0~1911(xxx)
	 * @return none
	 * @notice  修改文件所属用户和用户组只有root用户有权操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT, ERR_REDIS_CONNECT_ERROR, ERR_NO_SUCH_FILE_OR_DIR, ERR_PERMISSION_DENIED
	 * */
	public void ChangeFileAttributes(String file, String user, String group, int mode) throws DCFileException {
		if(StringUtils.isBlank(file) || (user != null && !checkValid(user)) || (group != null && !checkValid(group))) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		// 1911 is 0x777. The mode is written back as three hex digits, so 0x755, passed as 1877,
		// becomes 755.
		if(mode < 0 || mode > 1911) throw ERRORS.ERR_INVALID_ARGUMENT.ERROR("无效的权限");

		try {
			if(!cluster.exists(file)) throw ERRORS.ERR_NO_SUCH_FILE_OR_DIR.ERROR();
		} catch(JedisConnectionException e) {
			throw ERRORS.ERR_REDIS_CONNECT_ERROR.ERROR();
		}
		List<String> values = cluster.lrange(file, 0, 2);      //查询当前文件属性信息
		
		if(user != null) {
			String szUid = cluster.hget("user:" + user + ":info", "uid");
			if(szUid == null) throw ERRORS.ERR_USER_NOT_EXIST.ERROR();
			// Ownership needs root only when it actually changes, so naming the current owner or
			// group succeeds for any caller.
			if(!szUid.equals(values.get(1))) {
				if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
				
				cluster.lset(file, 1, szUid);
			}
		}
		if(group != null) {
			String szGid = cluster.get("group:" + group + ":info");
			if(szGid == null) throw ERRORS.ERR_GROUP_NOT_EXIST.ERROR();
			if(!szGid.equals(values.get(2))) {
				if(this.uid != CommonKeys.ROOT_UID) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root can use", "只有root用户才有此权限");
				
				cluster.lset(file, 2, szGid);
			}
		}
		
		int nPermission = Integer.parseInt(values.get(0).substring(2), 16);
		int nFileType = nPermission/4096;
		// Dividing the stored value by 4096 keeps its fourth hex digit, the type, and the mode
		// supplies the other three. Example: 0x1644 is 5700, 5700/4096 = 1, and mode 1877 (0x755)
		// gives 0x1755.
		String szPermission = String.format("0x%d%03X", nFileType, mode); //保留文件类型，只修改权限位
		if(!szPermission.equals(values.get(0))) {
			// values holds the owner read at the start of the call, so this compares the caller
			// with the owner as it was before any change above.
			if(this.uid != CommonKeys.ROOT_UID && !values.get(1).equals(this.uid + "")) throw ERRORS.ERR_PERMISSION_DENIED.ERROR("Permission denied only root and user itself can use", "只有root用户和当前用户才有此权限");
			
			cluster.lset(file, 0, szPermission);
		}
	}
	
	/**
	 * 修改目录属性
	 * @param dir 目录名(必须为相对于用户基目录的路径全称), user 修改文件所属用户名(null则不修改), group 修改文件所属用户组(null则不修改), mode 修改文件操作权限0~1911(xxx), recursively 目录是否递归修改所有子目录
	 * @return none
	 * @notice  修改文件所属用户和用户组只有root用户有权操作
	 * @break Dcfile : ERR_INVALID_ARGUMENT
	 * */
	public void ChangeDirAttributes(String dir, String user, String group, int mode, boolean recursively) throws DCFileException {
		// Directory paths must start and end with '/' so that child names can be appended
		// directly.
		if(StringUtils.isBlank(dir) || dir.charAt(0) != '/' || dir.charAt(dir.length() - 1) != '/' || (user != null && !checkValid(user)) 
				|| (group != null && !checkValid(group)) || mode < 0 || mode > 1911) {
			throw ERRORS.ERR_INVALID_ARGUMENT.ERROR();
		}
		
		//修改当前目录属性, recursively时再递归修改其下所有文件和子目录
		ChangeFileAttributes(dir, user, group, mode);
		if(recursively) {
			// Entries from index 8 onward are child names, placed after the eight header entries.
			// Names ending in '/' are directories and recurse; the others are files. Example: /u/
			// with children a.txt and docs/ updates /u/a.txt and then recurses into /u/docs/.
			List<String> values = cluster.lrange(dir, 8, -1);      
			if(values.size() > 0) {
				for(String value : values) {
					String dirFile = dir + value;
					// A failure on any child throws at once, and children handled before it keep
					// their changes.
					if(dirFile.charAt(dirFile.length() - 1) == '/') ChangeDirAttributes(dirFile, user, group, mode, recursively);
					else ChangeFileAttributes(dirFile, user, group, mode);
				}
			}
		}
		
		
	}
	
	
	//--------------------------------------------------------------------------------------------------- getter/setter

	public String getAuthUser() {
		return authUser;
	}

	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public boolean getAuthRelogin() {
		return authRelogin;
	}

	public void setAuthRelogin(boolean authRelogin) {
		this.authRelogin = authRelogin;
	}

	public int getUid() {
		return uid;
	}

	/**
	 * Setting the uid directly changes what every permission check and root-only method sees,
	 * without going through Login.
	 */
	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getHomePath() {
		return homePath;
	}

	public void setHomePath(String homePath) {
		this.homePath = homePath;
	}

	public String getUploadGroups() {
		return uploadGroups;
	}

	public void setUploadGroups(String uploadGroups) {
		this.uploadGroups = uploadGroups;
	}

	public JedisCluster getCluster() {
		return cluster;
	}

	/**
	 * Another way to supply the client besides init; unlike init, it does not decode authPassword.
	 */
	public void setCluster(JedisCluster cluster) {
		this.cluster = cluster;
	}

	public RedisUtil getRedisUtil() {
		return redisUtil;
	}

	public void setRedisUtil(RedisUtil redisUtil) {
		this.redisUtil = redisUtil;
	}

	@Override
	public String toString() {
		// authPassword is included as held, which after init is the decoded value.
		return "AuthUtil [authUser=" + authUser + ", authPassword="
				+ authPassword + ", authRelogin=" + authRelogin + ", uid="
				+ uid + ", gid=" + gid + ", userName=" + userName
				+ ", groupName=" + groupName + ", homePath=" + homePath
				+ ", uploadGroups=" + uploadGroups + "]";
	}

}
