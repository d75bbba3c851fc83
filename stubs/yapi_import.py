#!/usr/bin/env python3
"""Stand-in for YApi's open import endpoint (YApi itself needs MongoDB and cannot be had here).

POST /api/open/import_data (form: type=swagger, merge, json, token) checks the token against the
projects of its settings file, parses the posted Swagger document and keeps the imported
interfaces (method and path) of that project: errcode 0 with how many it imported, 40011 for an
unknown token, 400 for a body that is no Swagger document. GET /api/interface/list?token=...
shows what a project holds. Data lives in memory only.

Usage: yapi_import.py [port] [projects file of token=project lines]
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18092
PROJECTS_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "yapi-projects.properties")
METHODS = ("get", "post", "put", "delete", "patch", "head", "options")
interfaces = {}  # project -> {(METHOD, path): title}
lock = threading.Lock()


def project_of(token):
    with open(PROJECTS_FILE, encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith("#") and "=" in line:
                key, project = line.split("=", 1)
                if key.strip() == token:
                    return project.strip()
    return None


def import_swagger(project, doc, merge):
    paths = doc.get("paths") if isinstance(doc, dict) and "swagger" in doc else None
    if not isinstance(paths, dict):
        return {"errcode": 400, "errmsg": "json is not a swagger document"}
    found = {}
    for path, operations in paths.items():
        for method, operation in (operations or {}).items():
            if method in METHODS:
                found[(method.upper(), path)] = (operation or {}).get("summary", path)
    with lock:
        held = interfaces.setdefault(project, {})
        if merge not in ("good", "merge"):
            held.clear()
        held.update(found)
    return {"errcode": 0, "errmsg": "成功导入接口 %d 个" % len(found), "data": {"count": len(found)}}


class Handler(BaseHTTPRequestHandler):
    def reply(self, result, status=200):
        body = json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if urlparse(self.path).path != "/api/open/import_data":
            return self.reply({"errcode": 404, "errmsg": "not found"}, 404)
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        project = project_of(form.get("token", ""))
        if project is None:
            return self.reply({"errcode": 40011, "errmsg": "token 无效"})
        if form.get("type") != "swagger":
            return self.reply({"errcode": 400, "errmsg": "unsupported type"})
        try:
            doc = json.loads(form.get("json", ""))
        except ValueError:
            return self.reply({"errcode": 400, "errmsg": "json is not valid"})
        self.reply(import_swagger(project, doc, form.get("merge")))

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/interface/list":
            return self.reply({"errcode": 404, "errmsg": "not found"}, 404)
        project = project_of(parse_qs(url.query).get("token", [""])[0])
        if project is None:
            return self.reply({"errcode": 40011, "errmsg": "token 无效"})
        with lock:
            held = sorted(interfaces.get(project, {}).items())
        self.reply({"errcode": 0, "data": {"project": project, "count": len(held),
                                            "list": [{"method": m, "path": p, "title": t} for (m, p), t in held]}})

    def log_message(self, fmt, *args):
        sys.stderr.write("yapi-import: " + (fmt % args) + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
