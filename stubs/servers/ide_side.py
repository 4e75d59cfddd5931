#!/usr/bin/env python3
"""Stand-ins for the IDE side of the app's IDE integration (intellij/**). Both listen on 127.0.0.1 only.

  repo  stands in for an authenticated plugin repository: the server behind a feed's
        intellij_platform.toolbox_authenticated_plugins_url.base_url, which the app's local plugin proxy
        (intellij/PluginsProxy.kt) forwards installed IDEs to, adding the account's Authorization header.
        It serves the plugin files (*.zip, *.jar) of --dir and, at any path ending in .xml, a plugin list
        built from them: <plugins><plugin id=".." url="<file>" version=".."/></plugins>, with urls
        relative to the list, so an IDE fetches the files through the same proxy. A file is named
        <id>-<version>.zip|jar; a folder <id>-<version>/ is served as <id>-<version>.zip, zipped with its
        content (e.g. a localization plugin: <name>/lib/<name>.jar). Each request is printed as a JSON line (method, path, authorization),
        and each answer carries the Authorization it got in X-Authorization-Seen. With --token, a request
        whose Authorization is not exactly that value gets 401.

  ide   stands in for a running IDE's local notification endpoint. Like an IDE started with the app's
        .vmoptions, it reads -Dtoolbox.notification.portFile and -Dtoolbox.notification.token from
        --vmoptions, listens on a port and writes that port into the port file (and deletes it on exit).
        POST /update-notification and /restart-notification with "Authorization: Bearer <token>" and a
        JSON body with build and version are answered {"status": <--answer>, "pid": <its pid>}; the
        notification is printed as a JSON line. After accepting a restart it exits, as an IDE that
        closes to be restarted. Wrong token: 401; bad body: 400; other paths: 404.

Usage:
  python3 ide_side.py repo --dir DIR [--port N] [--token "Bearer abc"]   (port also from PLUGIN_REPO_PORT)
  python3 ide_side.py ide --vmoptions FILE [--port N] [--answer accepted|declined]   (port: IDE_STANDIN_PORT)
Port 0 (the default) takes a free port. The first line on stdout is "listening on http://127.0.0.1:<port>".
"""
import argparse
import json
import os
import re
import signal
import sys
import threading
import io
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit
from xml.sax.saxutils import quoteattr

PLUGIN_FILE = re.compile(r"^(?P<id>.+)-(?P<version>\d[^-]*)\.(zip|jar)$")


def emit(record):
    print(json.dumps(record), flush=True)


def plugin_list(directory):
    entries = []
    for name in sorted(os.listdir(directory)):
        if os.path.isdir(os.path.join(directory, name)):
            name += ".zip"
        m = PLUGIN_FILE.match(name)
        if m:
            entries.append("  <plugin id=%s url=%s version=%s/>" % (
                quoteattr(m.group("id")), quoteattr(name), quoteattr(m.group("version"))))
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugins>\n%s\n</plugins>\n" % "\n".join(entries)


def zip_folder(folder):
    data = io.BytesIO()
    with zipfile.ZipFile(data, "w") as z:
        for root, _, files in sorted(os.walk(folder)):
            for f in sorted(files):
                path = os.path.join(root, f)
                z.write(path, os.path.relpath(path, folder))
    return data.getvalue()


def repo_handler(directory, token):
    class Repo(BaseHTTPRequestHandler):
        def answer(self, code, body=b"", content_type="text/plain", head=False):
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.send_header("X-Authorization-Seen", self.headers.get("Authorization", ""))
            self.end_headers()
            if not head:
                self.wfile.write(body)

        def serve(self, head):
            auth = self.headers.get("Authorization")
            path = unquote(urlsplit(self.path).path)
            emit({"method": self.command, "path": path, "authorization": auth})
            if token is not None and auth != token:
                return self.answer(401, b"unauthorized\n", head=head)
            name = path.rsplit("/", 1)[-1]
            if name.endswith(".xml"):
                return self.answer(200, plugin_list(directory).encode(), "application/xml", head)
            file = os.path.join(directory, name)
            if name and PLUGIN_FILE.match(name) and os.path.isfile(file):
                with open(file, "rb") as f:
                    return self.answer(200, f.read(), "application/octet-stream", head)
            if name.endswith(".zip") and PLUGIN_FILE.match(name) and os.path.isdir(file[:-4]):
                return self.answer(200, zip_folder(file[:-4]), "application/octet-stream", head)
            return self.answer(404, b"not found\n", head=head)

        def do_GET(self):
            self.serve(False)

        def do_HEAD(self):
            self.serve(True)

        def log_message(self, *args):
            pass

    return Repo


def read_vmoptions(path):
    props = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if line.startswith("-D") and "=" in line:
                key, value = line[2:].split("=", 1)
                props[key] = value
    return props


def ide_handler(token, answer, stop):
    class Ide(BaseHTTPRequestHandler):
        def reply(self, code, body):
            data = json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            endpoint = urlsplit(self.path).path.strip("/")
            if endpoint not in ("update-notification", "restart-notification"):
                return self.reply(404, {"error": "unknown endpoint %s" % endpoint})
            if self.headers.get("Authorization") != "Bearer " + token:
                return self.reply(401, {"error": "wrong token"})
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))))
                build, version = body["build"], body["version"]
            except (ValueError, KeyError, TypeError):
                return self.reply(400, {"error": "expected a JSON object with build and version"})
            emit({"endpoint": endpoint, "build": build, "version": version, "payload": body.get("payload"),
                  "answer": answer})
            self.reply(200, {"status": answer, "pid": os.getpid()})
            if endpoint == "restart-notification" and answer == "accepted":
                stop()

        def log_message(self, *args):
            pass

    return Ide


def main():
    parser = argparse.ArgumentParser(description="IDE-side stand-ins (see the top of this file)")
    sub = parser.add_subparsers(dest="mode", required=True)
    repo = sub.add_parser("repo")
    repo.add_argument("--dir", required=True)
    repo.add_argument("--port", type=int, default=int(os.environ.get("PLUGIN_REPO_PORT", "0")))
    repo.add_argument("--token")
    ide = sub.add_parser("ide")
    ide.add_argument("--vmoptions", required=True)
    ide.add_argument("--port", type=int, default=int(os.environ.get("IDE_STANDIN_PORT", "0")))
    ide.add_argument("--answer", default="accepted")
    args = parser.parse_args()

    port_file = None
    if args.mode == "repo":
        server = ThreadingHTTPServer(("127.0.0.1", args.port), repo_handler(args.dir, args.token))
    else:
        props = read_vmoptions(args.vmoptions)
        token = props.get("toolbox.notification.token")
        port_file = props.get("toolbox.notification.portFile")
        if not token or not port_file:
            sys.exit("%s has no -Dtoolbox.notification.token/-Dtoolbox.notification.portFile" % args.vmoptions)
        holder = []
        server = ThreadingHTTPServer(("127.0.0.1", args.port),
                                     ide_handler(token, args.answer,
                                                 lambda: threading.Thread(target=holder[0].shutdown).start()))
        holder.append(server)
        with open(port_file, "w") as f:
            f.write(str(server.server_address[1]))
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        if port_file and os.path.exists(port_file):
            os.remove(port_file)


if __name__ == "__main__":
    main()
