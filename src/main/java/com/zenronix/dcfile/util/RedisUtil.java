/*
 * Holds one JedisCluster built by init from the redis_cluster_nodes property; getCluster returns
 * null until init has run.
 */
package com.zenronix.dcfile.util;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * Redis Cluster客户端的持有者，节点列表从fastdfs_client.properties的redis_cluster_nodes读取
 */
public class RedisUtil {

	private static final Logger log = Logger.getLogger(RedisUtil.class);

	/** redis cluster客户端 */
	private JedisCluster cluster = null;

	/**
	 * 初始化Redis Cluster客户端，节点格式为host:port[,host:port...]
	 */
	public void init() {
		String nodes = PropertyUtil.getPropertyInstans().getValue("redis_cluster_nodes");
		log.info("Init redis cluster. nodes=" + nodes);
		Set<HostAndPort> hostAndPorts = new HashSet<HostAndPort>();
		// For "a:7000, b:7001", each part is trimmed and split on the colon, giving host a with
		// port 7000 and host b with port 7001. An entry without a port, or with a non-numeric
		// port, throws.
		for (String node : nodes.split(",")) {
			String[] hostPort = node.trim().split(":");
			hostAndPorts.add(new HostAndPort(hostPort[0], Integer.parseInt(hostPort[1])));
		}
		cluster = new JedisCluster(hostAndPorts);
	}

	public JedisCluster getCluster() {
		return cluster;
	}
}
