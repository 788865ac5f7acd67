/*
 * Shared string and number constants for file and directory entries, date formatting and the root
 * account.
 */
package com.zenronix.dcfile.util;

public class CommonKeys {

	public static final String CHARSET_DEFAULT="UTF-8";
	
	public static final String TYPE_FILE="0";
	public static final String TYPE_DIR="1";
	public static final String PERMISSION_FILE="0x0640";//用户-读写(6)，同组用户-读(4)，其他用户-无(0)
	public static final String PERMISSION_DIR="0x1751";//用户-全部(7)，同组用户-读和执行(5)，其他用户-执行(1)
	public static final String DIR_SIZE="4096";
	public static final String DIR_CUR_DIR="."; 
	public static final String DIR_PARENT_DIR="..";
	
	
	public static final String DATETIME_FORMAT="yyyy-MM-dd HH:mm:ss";
	/**
	 * Written in the DATETIME_FORMAT pattern.
	 */
	public static final String DATETIME_DEFAULT="1970-01-01 08:00:00";
	
	public static final String KEY_USE_AUTHORITY_MANAGE="use_authority_manage";
	
	public static final String ROOT="root";
	public static final int ROOT_UID=0;
	public static final int ROOT_GID=0;
	public static final String ROOT_HOMEPATH="/";
	
	/**
	 * Both are octal literals: 07 is 7 and 023 is 19 in decimal.
	 */
	public static final int PUBLIC_KEY=07;
	public static final int PRIVATE_KEY=023;
	
}
