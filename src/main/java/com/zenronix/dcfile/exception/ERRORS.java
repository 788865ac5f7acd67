/*
 * Error codes, each with a default Chinese message. The ERROR methods are factories: they build a
 * DCFileException carrying the constant and return it for the caller to throw.
 */
package com.zenronix.dcfile.exception;

/**
 * DCFile服务的错误类型，每种错误带有默认错误信息
 */
public enum ERRORS {
	ERR_AUTH_LOGIN_ERROR("用户名或密码错误"),
	ERR_AUTH_USER_NOT_LOGIN("用户未登录"),
	ERR_DIRECTORY_ISNOT_EMPTY("目录非空"),
	ERR_FILE_OR_DIR_ALREADY_EXIST("文件或目录已经存在"),
	ERR_GROUP_ALREADY_EXIST("用户组已经存在"),
	ERR_GROUP_NOT_EXIST("用户组不存在"),
	ERR_INVALID_ARGUMENT("参数非法"),
	ERR_JAVA_FASTDFS_ERROR("FastDFS文件操作出错"),
	ERR_JAVA_INVALID_CONNECTION("无效的FastDFS连接"),
	ERR_JAVA_WAIT_IDLE_TIMEOUT("等待空闲连接超时"),
	ERR_NO_SUCH_FILE_OR_DIR("文件或目录不存在"),
	ERR_PERMISSION_DENIED("权限不足"),
	ERR_REDIS_CMD_ERROR("Redis命令错误"),
	ERR_REDIS_CONNECT_ERROR("Redis连接错误"),
	ERR_USER_ALREADY_EXIST("用户已经存在"),
	ERR_USER_NOT_EXIST("用户不存在"),
	ERR_WRITE_FILE_CONFLICT("其它客户端正在写该文件");

	/** 默认错误信息 */
	private final String message;

	ERRORS(String message) {
		this.message = message;
	}

	public DCFileException ERROR() {
		return new DCFileException(this, message);
	}

	/**
	 * Replaces the default text wholly; getError still reports this constant.
	 */
	public DCFileException ERROR(String message) {
		return new DCFileException(this, message);
	}

	/**
	 * Joins both texts as english (chinese); for example, ERROR("a", "b") yields the message "a
	 * (b)".
	 */
	public DCFileException ERROR(String englishMessage, String chineseMessage) {
		return new DCFileException(this, englishMessage + " (" + chineseMessage + ")");
	}
}
