#!/usr/bin/env bash
# Installs what is missing and starts, on localhost, the services that the tests and the example
# need; services already running are left alone.
set -euo pipefail

need=()
command -v redis-server >/dev/null || need+=(redis-server)
command -v rabbitmq-server >/dev/null || need+=(rabbitmq-server)
command -v python3 >/dev/null || need+=(python3)
command -v curl >/dev/null || need+=(curl)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  # the package's own start is refused here (policy-rc.d); the broker is started below
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}" || true
  command -v rabbitmq-server >/dev/null
fi

# Redis on localhost:6379
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
  for _ in $(seq 1 50); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 0.2; done
fi
redis-cli -h 127.0.0.1 ping

# Aliyun AMQP sign-in stand-in (stubs/) on localhost:18090, asked by RabbitMQ's http auth backend
stubs=$(cd "$(dirname "$0")/../stubs" && pwd)
if ! curl -s -o /dev/null http://127.0.0.1:18090/; then
  nohup python3 "$stubs/aliyun_amqp_auth.py" 18090 "$stubs/aliyun-amqp-keys.properties" >/tmp/aliyun-amqp-auth.log 2>&1 &
fi

# RabbitMQ on localhost:5672, run as the rabbitmq user: internal users first (guest), then the stand-in
if ! rabbitmq-diagnostics -q check_running >/dev/null 2>&1; then
  cat > /etc/rabbitmq/rabbitmq.conf <<CONF
listeners.tcp.default = 127.0.0.1:5672
auth_backends.1 = internal
auth_backends.2 = http
auth_http.http_method = post
auth_http.user_path = http://127.0.0.1:18090/auth/user
auth_http.vhost_path = http://127.0.0.1:18090/auth/vhost
auth_http.resource_path = http://127.0.0.1:18090/auth/resource
auth_http.topic_path = http://127.0.0.1:18090/auth/topic
CONF
  rabbitmq-plugins enable --offline rabbitmq_auth_backend_http >/dev/null
  mkdir -p /var/lib/rabbitmq /var/log/rabbitmq
  chown -R rabbitmq:rabbitmq /var/lib/rabbitmq /var/log/rabbitmq /etc/rabbitmq
  su rabbitmq -s /bin/sh -c 'cd /var/lib/rabbitmq && HOME=/var/lib/rabbitmq nohup /usr/lib/rabbitmq/bin/rabbitmq-server >/var/log/rabbitmq/startup.log 2>&1 &'
fi
for _ in $(seq 1 90); do rabbitmq-diagnostics -q check_running >/dev/null 2>&1 && break; sleep 1; done
rabbitmq-diagnostics -q check_running

# YApi open import stand-in (stubs/) on localhost:18092
if ! curl -s -o /dev/null http://127.0.0.1:18092/; then
  nohup python3 "$stubs/yapi_import.py" 18092 "$stubs/yapi-projects.properties" >/tmp/yapi-import.log 2>&1 &
  for _ in $(seq 1 50); do curl -s -o /dev/null http://127.0.0.1:18092/ && break; sleep 0.2; done
fi
