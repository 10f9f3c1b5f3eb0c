#!/usr/bin/env bash
# Starts every server Pigeons talks to, on this machine, each only when its port does not answer yet:
# MariaDB (3306) and Redis (6379) from Debian's packages, ZooKeeper (2181), the RocketMQ name server
# (9876) and one broker (10911). Then creates the database `pigeons`, its user, and loads the schema.
# Logs and data stay in servers/logs and servers/data.
set -e
cd "$(dirname "$0")"
HERE=$(pwd)
mkdir -p logs data

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
    for _ in $(seq 1 90); do answers "$1" && { echo "$2 answers on 127.0.0.1:$1"; return 0; }; sleep 1; done
    echo "$2 did not answer on 127.0.0.1:$1; see servers/logs" >&2; return 1
}
apt_install() {
    command -v "$1" >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$2"; }
}

if ! answers 3306; then
    apt_install mariadbd mariadb-server
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --bind-address=127.0.0.1
fi
wait_for 3306 MariaDB

if ! answers 6379; then
    apt_install redis-server redis-server
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no --dir "$HERE/data" --logfile "$HERE/logs/redis.log"
fi
wait_for 6379 Redis

[ -f lib/zookeeper-3.7.2.jar ] || mvn -B -q package
export ROCKETMQ_HOME="$HERE"
JAVA_OPTS="-Xms256m -Xmx512m"

if ! answers 2181; then
    nohup java $JAVA_OPTS -Dlogback.configurationFile=conf/logback.xml -cp 'lib/*' \
        org.apache.zookeeper.server.ZooKeeperServerMain conf/zoo.cfg > logs/zookeeper.log 2>&1 &
fi
wait_for 2181 ZooKeeper

if ! answers 9876; then
    nohup java $JAVA_OPTS -cp 'lib/*' org.apache.rocketmq.namesrv.NamesrvStartup > logs/namesrv.log 2>&1 &
fi
wait_for 9876 "RocketMQ name server"

if ! answers 10911; then
    # the store unmaps its files through java.nio internals when it loads an existing store
    nohup java $JAVA_OPTS --add-opens java.base/java.nio=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
        -cp 'lib/*' org.apache.rocketmq.broker.BrokerStartup -c conf/broker.conf > logs/broker.log 2>&1 &
fi
wait_for 10911 "RocketMQ broker"

mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS pigeons DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'pigeons'@'127.0.0.1' IDENTIFIED BY 'pigeons';
CREATE USER IF NOT EXISTS 'pigeons'@'localhost' IDENTIFIED BY 'pigeons';
GRANT ALL PRIVILEGES ON pigeons.* TO 'pigeons'@'127.0.0.1';
GRANT ALL PRIVILEGES ON pigeons.* TO 'pigeons'@'localhost';
SQL
mariadb -uroot pigeons < ../pigeons-dao/src/main/resources/schema.sql
echo "servers ready"
