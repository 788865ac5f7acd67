#!/usr/bin/env bash
# Starts what the library needs on this machine: one Redis Cluster node on 127.0.0.1:7000 with the
# seed data, and the FastDFS stand-in (stubs/FastDfsStandIn.java) on 127.0.0.1:22122.
# Safe to run twice: what already answers is left running, and the seed is loaded only into an
# empty node.
set -e
cd "$(dirname "$0")/.."
RUN_DIR=${DCFILE_RUN_DIR:-/tmp/dcfile}
REDIS_PORT=7000
FDFS_PORT=22122
mkdir -p "$RUN_DIR/redis" "$RUN_DIR/fdfs"

if ! command -v redis-server >/dev/null; then
  apt-get update
  apt-get install -y redis-server
fi

if ! redis-cli -p $REDIS_PORT ping >/dev/null 2>&1; then
  redis-server --port $REDIS_PORT --bind 127.0.0.1 --cluster-enabled yes --dir "$RUN_DIR/redis" \
    --cluster-config-file nodes-$REDIS_PORT.conf --save "" --appendonly no --daemonize yes \
    --logfile "$RUN_DIR/redis/redis.log"
  until redis-cli -p $REDIS_PORT ping >/dev/null 2>&1; do sleep 0.2; done
fi
if ! redis-cli -p $REDIS_PORT cluster info | grep -q 'cluster_state:ok'; then
  redis-cli -p $REDIS_PORT cluster addslotsrange 0 16383 >/dev/null
  until redis-cli -p $REDIS_PORT cluster info | grep -q 'cluster_state:ok'; do sleep 0.2; done
fi
if [ "$(redis-cli -p $REDIS_PORT exists /)" = 0 ]; then
  redis-cli -p $REDIS_PORT < src/main/resources/redis-seed.txt >/dev/null
fi

fdfs_up() { (echo > /dev/tcp/127.0.0.1/$FDFS_PORT) 2>/dev/null; }
if ! fdfs_up; then
  nohup java stubs/FastDfsStandIn.java $FDFS_PORT "$RUN_DIR/fdfs" > "$RUN_DIR/fdfs.log" 2>&1 &
  for _ in $(seq 1 150); do
    fdfs_up && break
    sleep 0.2
  done
  fdfs_up || { cat "$RUN_DIR/fdfs.log"; exit 1; }
fi
echo "Redis on 127.0.0.1:$REDIS_PORT and the FastDFS stand-in on 127.0.0.1:$FDFS_PORT are up."
