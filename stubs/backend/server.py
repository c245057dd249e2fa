#!/usr/bin/env python3
"""Stand-in for the app's backend (app_service_url), for the README's start.

It answers the version check by comparing the versions that the app sends with the latest ones set in
settings.json (or the settings file named as the first argument), serves the resource zip that it packs from
the folder that the settings name, and the APK file that they name.
"""
import io
import json
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SETTINGS = json.load(open(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "settings.json")))
BASE = "http://127.0.0.1:%d" % SETTINGS["port"]


def version_key(version):
    return [int(part) if part.isdigit() else 0 for part in (version or "0").split(".")]


def resource_zip():
    folder = os.path.join(HERE, SETTINGS["res"]["folder"])
    data = io.BytesIO()
    with zipfile.ZipFile(data, "w", zipfile.ZIP_DEFLATED) as archive:
        for root, _, files in os.walk(folder):
            for name in files:
                path = os.path.join(root, name)
                archive.write(path, os.path.relpath(path, folder))
    return data.getvalue()


def apk_bytes():
    with open(os.path.join(HERE, SETTINGS["app"]["file"]), "rb") as apk:
        return apk.read()


class Handler(BaseHTTPRequestHandler):
    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path != "/appaction/app/versioncheck":
            self.send_error(404)
            return
        app, res = SETTINGS["app"], SETTINGS["res"]
        answer = {"status": "S000", "data": {
            "app": {"updated": version_key(app["version"]) > version_key(request.get("appVer")),
                    "version": app["version"], "desc": app["desc"], "forced": app["forced"],
                    "addr": BASE + "/app/app.apk", "size": len(apk_bytes())},
            "res": {"updated": version_key(res["version"]) > version_key(request.get("resVer")),
                    "version": res["version"], "updateMode": res["updateMode"],
                    "addr": BASE + "/res/resource.zip", "size": len(resource_zip())}}}
        self.send(json.dumps(answer).encode(), "application/json; charset=utf-8")

    def do_GET(self):
        if self.path == "/res/resource.zip":
            self.send(resource_zip(), "application/zip")
        elif self.path == "/app/app.apk":
            self.send(apk_bytes(), "application/vnd.android.package-archive")
        else:
            self.send_error(404)


if __name__ == "__main__":
    print("stand-in backend on " + BASE, flush=True)
    ThreadingHTTPServer(("127.0.0.1", SETTINGS["port"]), Handler).serve_forever()
