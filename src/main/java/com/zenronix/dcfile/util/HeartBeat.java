/*
 * Periodically probes the pool's idle FastDFS tracker connections. beat starts a daemon timer that
 * calls check every thirty seconds. check takes each idle connection out and runs the FastDFS
 * active test on its socket. It then either returns the connection to the idle queue or hands it
 * to the pool's drop.
 */
package com.zenronix.dcfile.util;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.TrackerServer;

/**
 * 连接池心跳：定时检测空闲连接，可用的放回连接池，失效的丢弃
 */
public class HeartBeat {
	private static final Logger log = Logger.getLogger(HeartBeat.class);

	/** 心跳间隔(毫秒) */
	public static final long BEAT_PERIOD = 30 * 1000L;

	private final AbConnectionPool pool;

	public HeartBeat(AbConnectionPool pool) {
		this.pool = pool;
	}

	/**
	 * 启动后台定时检测
	 */
	public void beat() {
		Timer timer = new Timer("fastdfs-heartbeat", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				check();
			}
		}, BEAT_PERIOD, BEAT_PERIOD);
	}

	/**
	 * 逐个取出当前的空闲连接做活动检测。取出的连接只在本线程手中，不会同时交给其它使用者。
	 */
	void check() {
		LinkedBlockingQueue<TrackerServer> idle = pool.getIdleConnectionPool();
		if (idle == null) {
			return;
		}
		// Loops only as many times as the queue held at the start, so connections put back by add
		// are not tested twice in one pass. poll can still return null if borrowers empty the
		// queue in the meantime.
		for (int i = idle.size(); i > 0; i--) {
			TrackerServer trackerServer = idle.poll();
			if (trackerServer == null) {
				return;
			}
			boolean alive = false;
			try {
				alive = ProtoCommon.activeTest(trackerServer.getSocket());
			} catch (IOException e) {
				log.warn("Heart beat active test exception: " + e);
			}
			if (alive) {
				idle.add(trackerServer);
			} else {
				pool.drop(trackerServer);
			}
		}
	}
}
