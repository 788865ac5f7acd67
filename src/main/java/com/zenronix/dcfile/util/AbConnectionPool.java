/*
 * Holds a queue of FastDFS tracker connections that callers borrow with checkout and return with
 * checkin or drop. When the queue is empty and nowPoolSize is below maxPoolSize, checkout asks
 * createTrackerServer for a new connection and then waits up to waitTimes seconds for one to
 * appear. Each connection passes ProtoCommon.activeTest before it is queued and again before it is
 * handed out. nowPoolSize goes up as connections enter the queue and down as they leave it, with
 * every change made inside synchronized (this).
 */
package com.zenronix.dcfile.util;

import com.zenronix.dcfile.exception.DCFileException;
import com.zenronix.dcfile.exception.ERRORS;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

/**
 * 
 * @Title: AbConnectionPool.java
 * @Description: 连接池
 */
public abstract class AbConnectionPool {
	public static final Logger log = Logger.getLogger(AbConnectionPool.class);
	public LinkedBlockingQueue<TrackerServer> idleConnectionPool = null;
	public int minPoolSize = 10;
	public int maxPoolSize = 30;
	/**
	 * Goes up when a connection enters the queue and down, never below zero, when one leaves it.
	 * volatile lets the unlocked read in checkout see changes made under the lock.
	 */
	public volatile int nowPoolSize = 0;
	/**
	 * The unit is seconds, because checkout passes this value to poll with TimeUnit.SECONDS.
	 */
	public int waitTimes = 200;

	public static final int COUNT = 1;// 创建连接时的初始重试计数

	public LinkedBlockingQueue<TrackerServer> getIdleConnectionPool() {
		return idleConnectionPool;
	}

	public long getMinPoolSize() {
		return minPoolSize;
	}

	/**
	 * Zero and negative values are ignored, so the previous size stays in force.
	 */
	public void setMinPoolSize(int minPoolSize) {
		if (minPoolSize > 0)
			this.minPoolSize = minPoolSize;
	}

	public long getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		if (maxPoolSize > 0)
			this.maxPoolSize = maxPoolSize;
	}

	public long getWaitTimes() {
		return waitTimes;
	}

	public void setWaitTimes(int waitTimes) {
		if (waitTimes > 0)
			this.waitTimes = waitTimes;
	}

	/**
	 * 创建连接
	 * 
	 * @param flag 当前重试计数
	 */
	public void createTrackerServer(int flag) {
		log.info("createTrackerServer---flag:" + flag);
		TrackerServer trackerServer = null;
		try {
			TrackerClient fastConn = new TrackerClient();
			trackerServer = fastConn.getConnection();

			// Starting from COUNT (1), flag takes the values 1, 2 and 3 before it reaches 4, so a
			// null connection gets up to three more tries, each after the client settings are
			// reloaded. An exception from initClientGlobal ends the retries through the catch.
			while (trackerServer == null && flag < 4) {
				log.warn("Create tracker server connection exception. retry " + flag + "times");
				flag += 1;
				initClientGlobal("");
				trackerServer = fastConn.getConnection();
			}
			if (trackerServer == null) {
				log.error("Create tracker server connection failed.");
				return;
			}

			// The new connection is checked with an active test before it is queued. If the test
			// fails or throws, the catch below logs it and closes it, and nothing is added or counted.
			if (!ProtoCommon.activeTest(trackerServer.getSocket()))
				throw new IOException("active test failed");
			idleConnectionPool.add(trackerServer);
			synchronized (this) {
				nowPoolSize++;// 已连接数加一
			}
			log.info("createTrackerServer success ,nowPoolSize:" + nowPoolSize);
		} catch (Exception e) {
			log.error("Create tracker server connection exception: " + e);
			if (trackerServer != null) {
				try {
					trackerServer.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					log.error("Close tracker server connection exception" + ex);
				}
			}
		}

	}

	/**
	 * 从连接池取出连接
	 * 
	 * @throws DCFileException
	 */
	public TrackerServer checkout() throws DCFileException {
		TrackerServer trackerServer = idleConnectionPool.poll();// 当队列头为空时，poll就会正常返回，不会抛异常

		synchronized (this) {
			if (nowPoolSize != 0)
				nowPoolSize--;// 已连接数减一
		}
		log.info("Check out tracker server. server: " + trackerServer + ",nowPoolSize:" + nowPoolSize + ",maxPoolSize:"
				+ maxPoolSize);
		if (trackerServer == null) {
			// For example, with maxPoolSize 30 and nowPoolSize 30, no connection is created and
			// the timeout error is thrown at once.
			if (nowPoolSize < maxPoolSize) {
				createTrackerServer(COUNT);// 去创建连接
				try {
					// Takes whichever connection is queued first within waitTimes seconds, which
					// may be one another thread queued rather than the one just created.
					trackerServer = idleConnectionPool.poll(waitTimes, TimeUnit.SECONDS);
					synchronized (this) {
						if (nowPoolSize != 0)
							nowPoolSize--;// 已连接数减一
					}
				} catch (Exception e) {
					log.error("Get tracker server connection exception: " + e);
					throw ERRORS.ERR_JAVA_WAIT_IDLE_TIMEOUT.ERROR();
				}
			}

			if (trackerServer == null) {
				log.error("Get tracker server connection timeout. waitTimes:" + waitTimes + "s");
				throw ERRORS.ERR_JAVA_WAIT_IDLE_TIMEOUT.ERROR();
			}
		}

		// A connection that fails the active test is closed and not queued again, and the caller
		// gets ERR_JAVA_INVALID_CONNECTION with no retry.
		try {
			if (ProtoCommon.activeTest(trackerServer.getSocket()))
				return trackerServer;
			throw new IOException("active test failed");
		} catch (IOException e) {
			try {
				trackerServer.close();
			} catch (IOException ex) {
			}
			log.error("Tracker server active test exception: " + e.getMessage());
			throw ERRORS.ERR_JAVA_INVALID_CONNECTION.ERROR();
		}
	}

	/**
	 * A null server is only logged. For example, with minPoolSize 10 and ten connections already
	 * idle, a returned connection is closed.
	 */
	public void checkin(TrackerServer trackerServer) {
		// Connections are only queued again while fewer than minPoolSize are idle. Beyond that,
		// the returned server is closed instead of being put back into the queue.
		if (trackerServer != null && idleConnectionPool.size() < minPoolSize) {
			idleConnectionPool.add(trackerServer);
			synchronized (this) {
				nowPoolSize++;// 已连接数加一
			}
		} else if (trackerServer != null) {
			try {
				trackerServer.close();
			} catch (IOException ex) {
				log.info("Close tracker server exception: " + ex);
			}
		}
		log.info("Check in tracker server. server: " + trackerServer + ",nowPoolSize:" + nowPoolSize);
	}

	/**
	 * The count is lowered in finally, so it goes down even when close throws an IOException.
	 */
	public void drop(TrackerServer trackerServer) {
		log.info("Drop tracker server. server: " + trackerServer);
		try {
			trackerServer.close();
		} catch (IOException ex) {
			log.info("Drop tracker server exception: " + ex);
		} finally {
			synchronized (this) {
				if (nowPoolSize != 0)
					nowPoolSize--;// 已连接数减一
			}
		}
	}

	public void poolClose() {
		try {
			// The empty queue is swapped in first, so threads that poll during the drain find an
			// empty pool while the old connections are closed one by one through drop.
			LinkedBlockingQueue<TrackerServer> oldPool = idleConnectionPool;
			idleConnectionPool = new LinkedBlockingQueue<TrackerServer>();
			if (oldPool != null) {
				TrackerServer trackerServer;
				while ((trackerServer = oldPool.poll()) != null) {
					drop(trackerServer);
				}
			}
		} catch (Exception e) {
			log.error("Close pool exception: " + e);
		}
	}

	/**
	 * 初始化全局客户端
	 * 
	 * @throws Exception
	 */
	public abstract void initClientGlobal(String dbkey) throws Exception;

}
