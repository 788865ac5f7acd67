/*
 * A concrete pool that loads the FastDFS client settings from fastdfs_client.properties on the
 * classpath, opens minPoolSize tracker connections up front and then starts a HeartBeat that is
 * given this pool.
 */
package com.zenronix.dcfile.util;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.csource.fastdfs.ClientGlobal;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * 
 * @Title: ConnectionPool.java
 * @Description: 连接池
 */
public class ConnectionPool extends AbConnectionPool {
	private static final Logger log = Logger.getLogger(ConnectionPool.class);

	public ConnectionPool(int minPoolSize, int maxPoolSize, int waitTimes, String dbKey) {
		log.info("Create ConnectionPoo. minPoolSize=" + minPoolSize + ", maxPoolSize=" + maxPoolSize + ", waitTimes="
				+ waitTimes);

		// The fields are assigned directly, so zero or negative values are kept here, unlike with
		// the inherited setters.
		this.minPoolSize = minPoolSize;
		this.maxPoolSize = maxPoolSize;
		this.waitTimes = waitTimes;
		poolInit(dbKey);

		HeartBeat beat=new HeartBeat(this);
		beat.beat();
	}

	private void poolInit(String dbKey) {
		try {
			this.initClientGlobal(dbKey);// 加载配置文件

			idleConnectionPool = new LinkedBlockingQueue<>();
			// A failed creation is only logged inside createTrackerServer, so the pool can start
			// with fewer than minPoolSize connections.
			for (int i = 0; i < minPoolSize; i++) {// 最少连接池连接
				createTrackerServer(COUNT);
			}
		} catch (Exception e) {
			log.error("Init tracker server connection pool exception: " + e);
		}
	}

	@Override
	public void initClientGlobal(String dbkey) throws Exception {
		Resource r = new ClassPathResource("fastdfs_client.properties");// 获取配置信息
		if (!r.exists()) {
			throw new RuntimeException("fastdfs_client.properties don't exsit in the classpath!");
		} else {
			File f = r.getFile();
			if (f != null && f.exists()) {
				ClientGlobal.init(f.getAbsolutePath());// 加载FastDFS客户端配置文件
			} else {
				throw new RuntimeException("fastdfs_client.properties don't exsit in the classpath!");
			}
		}
	}
}
