#!/usr/bin/env python3
"""Stand-in for Aliyun AMQP's sign-in service (the real one cannot be had here).

It is the endpoint that RabbitMQ's rabbitmq_auth_backend_http asks: /auth/user, /auth/vhost,
/auth/resource and /auth/topic. A user is allowed when its name is a signed user name for an
access key that the keys file knows (base64 of "0:<instance id>:<access key>") and its password is
base64 of "<HMAC-SHA1 hex, upper case>:<timestamp>", the HMAC keyed by the timestamp over that
access key's secret. Anything else is denied.

Usage: aliyun_amqp_auth.py [port] [keys file of access-key=secret lines]
"""
import base64
import hashlib
import hmac
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18090
KEYS_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "aliyun-amqp-keys.properties")


def load_keys():
    keys = {}
    with open(KEYS_FILE, encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith("#") and "=" in line:
                ak, sk = line.split("=", 1)
                keys[ak.strip()] = sk.strip()
    return keys


def b64(text):
    try:
        return base64.b64decode(text, validate=True).decode("utf-8")
    except Exception:
        return None


def access_key(username):
    """The access key of a signed user name, or None."""
    parts = (b64(username or "") or "").split(":")
    if len(parts) == 3 and parts[0] == "0" and parts[1].isdigit() and parts[2] in load_keys():
        return parts[2]
    return None


def password_ok(ak, password):
    parts = (b64(password or "") or "").split(":")
    if len(parts) != 2 or not parts[1].isdigit():
        return False
    expected = hmac.new(parts[1].encode(), load_keys()[ak].encode(), hashlib.sha1).hexdigest().upper()
    return hmac.compare_digest(expected, parts[0])


class Handler(BaseHTTPRequestHandler):
    def answer(self, params):
        path = urlparse(self.path).path
        ak = access_key(params.get("username"))
        if path == "/auth/user":
            allowed = ak is not None and password_ok(ak, params.get("password"))
        elif path in ("/auth/vhost", "/auth/resource", "/auth/topic"):
            allowed = ak is not None
        else:
            self.send_error(404)
            return
        body = b"allow" if allowed else b"deny"
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer({k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.answer({k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()})

    def log_message(self, fmt, *args):
        sys.stderr.write("aliyun-amqp-auth: " + (fmt % args) + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
