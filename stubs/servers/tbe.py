#!/usr/bin/env python3
"""Stand-in for the organization's enterprise server (tbeServerUrl of enterprise-config.json), which is not
rebuilt here. It serves what the app's code asks of it:

- tools feeds and packages on the routes feed/LinkUpdater.kt builds from the original URLs:
  GET /api/toolbox/feeds/{host}/{path} answers the feed named by the file name of {path}
  (".../public-feed.feed.xz.signed" -> "public-feed"): its JSON is built from the package files this
  serves (id, name, version, build from each tool's tool.json; package os, type, url, size and sha-256
  from the file), XZ-compressed and signed as CMS SignedData (openssl cms, SHA-256) with feed-signer.key,
  whose certificate is issued by feed-ca (a copy of src/main/resources/feed-ca.crt). A name no tool
  lists is 404. The public-feed also carries the services of --data/services.json, if there.
  GET/HEAD /api/toolbox/downloads/{host}/{path} serves the package file named by {path}, with Range.
  A package's original URL in the feed is https://{--package-host}/tools/{file}.
  A tool with "other_builds" in its tool.json has one entry per build; a build with "patch_from" gets a feed patch
  (type intellij_patch, command %JAVA_PATH% -jar %PATCH_FILE% %INSTALL_DIRECTORY%, the sha-256 of each file it
  changes as asserts): a tar.gz of the files that differ from that build, served on the same route; since the app
  rewrites only feed and package URLs, the patch's URL in the feed is already this server's. Every package gets a
  build.txt holding its build.
- the sign-in (enterprise/ToolboxEnterpriseAccountProviderImpl.kt): GET /api/login (acts as a browser
  whose user is signed in: redirects to jetbrains://toolbox/enterprise/auth with a code and the state;
  the code is single-use, lives 10 minutes and is bound to the PKCE challenge), POST /api/login/token
  (JSON: code, state, verifier), POST /api/login/refresh (JSON: refresh_token; refresh tokens rotate),
  GET /api/users/me. Tokens are HMAC-signed by this server's secret; an admin token (as an admin puts it
  in enterprise-config.json's overriddenAuthorization) never expires.
- GET /api/tools (enterprise/filter/FeedFilterManagerImpl.kt): the tools the organization allows,
  {"tools": [{"appType", "build"}]}, one per served package whose id is allowed.
- POST /api/tools/settings (enterprise/EnterpriseApplicationHandler.kt): per asked tool, its VM options,
  disabled and required plugins; GET /api/plugins/{id} (EnterprisePluginManager.kt) a zip of a plugin.
- GET /api/toolbox/version (EnterpriseAppVersionChecker.kt) and GET /api/machine-config
  (EnterpriseInvitationManagerImpl.kt), without a token.
Everything else needs "Authorization: [Bearer ]<token>" (401 without a valid one).

The organization (name, users, allowed tools, per-tool settings, minimum version) is --data/organization.json;
tools are --data/tools/<dir>/ (tool.json: the feed entry without package os/type/url/size/checksums, plus
files packed into <dir>-<version>.tar.gz under one top folder); plugins are --data/plugins/<id>/.
Packages, plugin zips, the server secret and an enterprise-config.json carrying an admin token are written
to --work (reused across starts, so issued tokens stay valid).

Listens on 127.0.0.1 only. Usage:
  python3 tbe.py [--port N] [--data DIR] [--work DIR] [--package-host H] [--allow APPTYPE ...]
                 [--access-ttl S] [--cut-after BYTES] [--tamper] [--wrong-checksum ID ...]
                 [--released-by YYYY-MM-DD] [--self-update BUILD]
                 [--min-version V]
Port 0 (the default, or env TBE_PORT) picks a free port. The first line printed is the base URL, the
second the path of the enterprise-config.json to copy into the app's data folder. Then each request is
printed as a JSON line. --cut-after closes every package download that has no Range header after BYTES
bytes of the body (a cut connection); --tamper serves each feed with its content changed after signing
(the first package's URL), its signature kept. --wrong-checksum ID gives the packages of tool ID a wrong
sha-256 in the feed. --released-by YYYY-MM-DD lists only the builds released by then (a later start without
it brings the newer builds). --self-update BUILD also offers a newer build of the app itself (id "Toolbox"; the
app installs it and starts its bin/jetbrains-toolbox, a stand-in script, then exits).
"""
import argparse
import base64
import datetime
import gzip
import hashlib
import hmac
import io
import json
import lzma
import os
import secrets
import subprocess
import sys
import tarfile
import tempfile
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlencode, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
REFRESH_TTL = 30 * 24 * 3600
CODE_TTL = 600
FEED_SUFFIX = ".feed.xz.signed"
SELF_UPDATE_SCRIPT = b"""#!/bin/sh
# Stands in for a newer build of the app: notes how the running app started it.
echo "$(date -u +%FT%TZ) toolbox $*" >> "${TBE_DEMO_LOG:-$HOME/tbe-demo-launches.log}"
"""


def b64url(data: bytes) -> str:
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def unb64url(text: str) -> bytes:
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def sha256_file(path):
    digest = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(65536), b""):
            digest.update(chunk)
    return digest.hexdigest()


def tar_gz(target, add):
    """A reproducible tar.gz: add(tar) adds the members (fixed times and owners, files in name order)."""
    raw = io.BytesIO()
    with tarfile.open(fileobj=raw, mode="w", format=tarfile.USTAR_FORMAT) as tar:
        add(tar)
    with open(target, "wb") as out, gzip.GzipFile(fileobj=out, mode="wb", mtime=0) as gz:
        gz.write(raw.getvalue())


def add_file(tar, name, data, mode=0o644):
    info = tarfile.TarInfo(name)
    info.size, info.mode = len(data), mode
    tar.addfile(info, io.BytesIO(data))


def tar_files(path):
    """The regular files of a tar.gz, name without its top folder -> (data, mode)."""
    with tarfile.open(path) as tar:
        return {m.name.partition("/")[2]: (tar.extractfile(m).read(), m.mode) for m in tar.getmembers() if m.isfile()}


def pack_tool(src, target, top, build):
    """src under the folder top, plus the build.txt of build."""
    def add(tar):
        for root, dirs, files in os.walk(src):
            dirs.sort()
            for name in sorted(dirs) + sorted(files):
                path = os.path.join(root, name)
                rel = os.path.relpath(path, src)
                if rel == "tool.json":
                    continue
                info = tar.gettarinfo(path, arcname=f"{top}/{rel}")
                info.mtime, info.uid, info.gid, info.uname, info.gname = 0, 0, 0, "", ""
                if info.isfile():
                    with open(path, "rb") as f:
                        tar.addfile(info, f)
                else:
                    tar.addfile(info)
        add_file(tar, f"{top}/build.txt", build.encode())
    tar_gz(target, add)


def der_items(buf):
    """A DER encoding as a list of (tag, value); a constructed value is itself such a list."""
    items, pos = [], 0
    while pos < len(buf):
        tag, size = buf[pos], buf[pos + 1]
        pos += 2
        if size & 0x80:
            count = size & 0x7F
            size, pos = int.from_bytes(buf[pos:pos + count], "big"), pos + count
        value, pos = buf[pos:pos + size], pos + size
        items.append((tag, der_items(value) if tag & 0x20 else value))
    return items


def der_bytes(items):
    out = b""
    for tag, value in items:
        body = der_bytes(value) if isinstance(value, list) else value
        size = len(body)
        head = bytes([size]) if size < 0x80 else bytes([0x80 | ((size.bit_length() + 7) // 8)]) + size.to_bytes((size.bit_length() + 7) // 8, "big")
        out += bytes([tag]) + head + body
    return out


def der_replace(items, old, new):
    return [(tag, der_replace(value, old, new) if isinstance(value, list) else (new if value == old else value))
            for tag, value in items]


def zip_plugin(src, target, top):
    with zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as z:
        for root, dirs, files in os.walk(src):
            dirs.sort()
            for name in sorted(files):
                path = os.path.join(root, name)
                z.write(path, f"{top}/{os.path.relpath(path, src)}")


class Organization:
    def __init__(self, args):
        self.args = args
        with open(os.path.join(args.data, "organization.json")) as f:
            self.org = json.load(f)
        os.makedirs(args.work, exist_ok=True)
        secret_file = os.path.join(args.work, "secret")
        if not os.path.exists(secret_file):
            with open(secret_file, "wb") as f:
                f.write(secrets.token_bytes(32))
        with open(secret_file, "rb") as f:
            self.secret = f.read()
        self.lock = threading.Lock()
        self.codes = {}            # code -> (user id, challenge, state, expiry)
        self.used_refresh = set()  # rotated refresh tokens
        self.packages = self.build_packages()
        self.plugins = self.build_plugins()

    # ---- data ----
    def build_packages(self):
        """file name -> (tool.json entry, path); packs each build of each tool folder into --work/packages: the
        entry's own and each of its "other_builds" (the entry with that item's keys put over it). A build with
        "patch_from" also gets a patch from that build of the tool (self.patches: file name -> (from, to, path)):
        a tar.gz of the files that differ, which the tool's bin/java stand-in unpacks over the copied build."""
        out_dir = os.path.join(self.args.work, "packages")
        os.makedirs(out_dir, exist_ok=True)
        packages, self.patches = {}, {}
        tools_dir = os.path.join(self.args.data, "tools")
        for name in sorted(os.listdir(tools_dir)):
            src = os.path.join(tools_dir, name)
            with open(os.path.join(src, "tool.json")) as f:
                entry = json.load(f)
            builds = {}
            for other in [{}] + entry.pop("other_builds", []):
                build = {**entry, **other}
                top = f"{name}-{build['version']}"
                target = os.path.join(out_dir, top + ".tar.gz")
                pack_tool(src, target, top, build["build"])
                builds[build["build"]] = (build, target)
            for build, target in builds.values():
                if "patch_from" not in build:
                    continue
                base, new = tar_files(builds[build["patch_from"]][1]), tar_files(target)
                changed = sorted(n for n in new if base.get(n) != new[n])
                patch = os.path.join(out_dir, f"{name}-{build['patch_from']}-{build['build']}.patch.tar.gz")
                tar_gz(patch, lambda tar: [add_file(tar, n, *new[n]) for n in changed])
                self.patches[os.path.basename(patch)] = ({
                    "id": build["id"], "os": build.get("os", "linux"), "type": "intellij_patch",
                    "build_from": build["patch_from"], "build_to": build["build"],
                    "size": os.path.getsize(patch), "checksums": [{"alg": "sha-256", "value": sha256_file(patch)}],
                    "auth": {"source": "enterprise", "token_type": "access_token"},
                    "command": ["%JAVA_PATH%", "-jar", "%PATCH_FILE%", "%INSTALL_DIRECTORY%"],
                    "asserts": {"stop_words": {"stderr": ["error"]}, "checksums": [
                        {"file": n, "size": len(new[n][0]),
                         "checksums": [{"alg": "sha-256", "value": hashlib.sha256(new[n][0]).hexdigest()}]}
                        for n in changed]},
                }, patch)
            packages.update((os.path.basename(t), ({k: v for k, v in b.items() if k != "patch_from"}, t)) for b, t in builds.values())
        if self.args.self_update:
            # a newer build of the app itself, whose launcher stand-in notes how the running app started it
            build = {"id": "Toolbox", "name": "Toolbox App", "version": self.args.self_update, "build": self.args.self_update,
                     "released": datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT00:00:00Z"),
                     "package": {"command": "bin/jetbrains-toolbox"}}
            target = os.path.join(out_dir, f"toolbox-{self.args.self_update}.tar.gz")
            tar_gz(target, lambda tar: add_file(tar, f"toolbox-{self.args.self_update}/bin/jetbrains-toolbox", SELF_UPDATE_SCRIPT, 0o755))
            packages[os.path.basename(target)] = (build, target)
        return packages

    def listed(self, entry):
        """Whether the feeds list a build: all, or with --released-by only those released by then."""
        return not self.args.released_by or entry.get("released", "")[:10] <= self.args.released_by

    def build_plugins(self):
        out_dir = os.path.join(self.args.work, "plugins")
        os.makedirs(out_dir, exist_ok=True)
        plugins = {}
        plugins_dir = os.path.join(self.args.data, "plugins")
        for plugin_id in sorted(os.listdir(plugins_dir)) if os.path.isdir(plugins_dir) else []:
            target = os.path.join(out_dir, plugin_id + ".zip")
            zip_plugin(os.path.join(plugins_dir, plugin_id), target, plugin_id)
            plugins[plugin_id] = target
        return plugins

    def user(self, user_id):
        return next((u for u in self.org["users"] if u["id"] == user_id), None)

    def allowed(self, app_type):
        allow = self.args.allow if self.args.allow else self.org.get("allowedTools")
        return allow is None or app_type in allow

    # ---- tokens ----
    def token(self, kind, user_id, ttl):
        body = b64url(json.dumps({"k": kind, "u": user_id, "e": int(time.time()) + ttl if ttl else 0,
                                  "n": secrets.token_hex(4)}).encode())
        return body + "." + b64url(hmac.new(self.secret, body.encode(), hashlib.sha256).digest())

    def check(self, token, kinds):
        """The token's claims if it is one of ours, of one of kinds, and not expired; else None."""
        body, _, sig = (token or "").partition(".")
        good = b64url(hmac.new(self.secret, body.encode(), hashlib.sha256).digest())
        if not body or not hmac.compare_digest(sig, good):
            return None
        claims = json.loads(unb64url(body))
        if claims["k"] not in kinds or (claims["e"] and claims["e"] < time.time()):
            return None
        return claims

    def bearer(self, header):
        value = (header or "").strip()
        if value.lower().startswith("bearer "):
            value = value[7:].strip()
        claims = self.check(value, ("access", "admin"))
        return self.user(claims["u"]) if claims else None

    def token_reply(self, user_id):
        ttl = self.args.access_ttl
        return {"access_token": self.token("access", user_id, ttl),
                "refresh_token": self.token("refresh", user_id, REFRESH_TTL),
                "token_type": "Bearer", "expires_in": ttl, "refresh_expires_in": REFRESH_TTL}

    # ---- feeds ----
    def feed_entry(self, file_name, entry, path):
        item = json.loads(json.dumps(entry))
        item.pop("feed", None)
        package = item.setdefault("package", {})
        package.update({
            "os": entry.get("os", "linux"),
            "type": "tar.gz",
            "url": f"https://{self.args.package_host}/tools/{quote(file_name)}",
            "size": os.path.getsize(path),
            "checksums": [{"alg": "sha-256", "value": sha256_file(path) if entry["id"] not in (self.args.wrong_checksum or [])
                           else hashlib.sha256(file_name.encode()).hexdigest()}],
            "strip_directories": 1,
        })
        item.pop("os", None)
        return item

    def feed(self, name):
        """The signed feed of the tools whose tool.json names it (default public-feed), or None."""
        tools = [(f, e, p) for f, (e, p) in self.packages.items() if e.get("feed", "public-feed") == name and self.listed(e)]
        if not tools:
            return None
        newest = max(os.path.getmtime(p) for _, _, p in tools)
        doc = {
            "feed_generation_time": datetime.datetime.fromtimestamp(newest, datetime.timezone.utc).isoformat(),
            "entries": [self.feed_entry(f, e, p) for f, e, p in tools],
            # patch URLs are not rewritten to the server by the app (only feeds and packages are): they name it here
            "patches": [{**e, "url": f"{self.base_url}/api/toolbox/downloads/{self.args.package_host}/tools/{quote(f)}"}
                        for f, (e, _) in self.patches.items() if any((t["id"], t["build"]) == (e["id"], e["build_to"]) for _, t, _ in tools)],
        }
        if name == "public-feed" and os.path.exists(p := os.path.join(self.args.data, "services.json")):
            with open(p) as f:
                doc["services"] = json.load(f)
        xz = self.compress(doc)
        with tempfile.TemporaryDirectory() as tmp:
            src, dst = os.path.join(tmp, "feed.json.xz"), os.path.join(tmp, "feed.signed")
            with open(src, "wb") as f:
                f.write(xz)
            subprocess.run(["openssl", "cms", "-sign", "-binary", "-nodetach", "-outform", "DER", "-md", "sha256",
                            "-signer", os.path.join(HERE, "feed-signer.crt"),
                            "-inkey", os.path.join(HERE, "feed-signer.key"), "-in", src, "-out", dst],
                           check=True)
            with open(dst, "rb") as f:
                signed = bytearray(f.read())
        if self.args.tamper:
            # the content changed after signing (the first package's URL points elsewhere), the signature kept
            doc["entries"][0]["package"]["url"] = f"https://{self.args.package_host}/tools/tampered.tar.gz"
            signed = der_bytes(der_replace(der_items(bytes(signed)), xz, self.compress(doc)))
        return bytes(signed)

    @staticmethod
    def compress(doc):
        return lzma.compress(json.dumps(doc, indent=1).encode(), format=lzma.FORMAT_XZ)

    def settings_for(self, app_type, build):
        conf = self.org.get("toolSettings", {}).get(app_type)
        if conf is None or not self.allowed(app_type):
            return None
        return {
            "appType": app_type,
            "build": build,
            "vmOptions": {"vmOptionsToAdd": conf.get("vmOptionsToAdd", [])},
            "disabledPlugins": {"disabledPluginIds": conf.get("disabledPluginIds", []),
                                "notDisabledPluginIds": conf.get("notDisabledPluginIds", [])},
            "enabledPlugins": {"autoInstalledPlugins": [
                {"url": f"/api/plugins/{quote(p)}", "pluginId": p} for p in conf.get("plugins", [])
                if p in self.plugins]},
        }


class Handler(BaseHTTPRequestHandler):
    org: Organization = None
    base_url = ""

    def log_message(self, fmt, *args):
        pass

    def log_json(self, status, **extra):
        print(json.dumps({"method": self.command, "path": self.path, "status": status, **extra}), flush=True)

    def reply(self, status, body=b"", content_type="application/json", headers=None, **log):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.log_json(status, **log)
        if self.command != "HEAD":
            self.wfile.write(body)

    def json_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_HEAD(self):
        self.route()

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        url = urlsplit(self.path)
        path, query = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        org = self.org
        try:
            if path == "/api/machine-config" and self.command == "GET":
                return self.reply(200, {"tbeServerUrl": self.base_url, "companyName": org.org["companyName"],
                                        "httpsTrustStorePem": []})
            if path == "/api/toolbox/version" and self.command == "GET":
                return self.reply(200, {"minSupportedVersion": org.args.min_version or org.org.get("minSupportedVersion", "0.0")})
            if path == "/api/login" and self.command == "GET":
                return self.login(query)
            if path == "/api/login/token" and self.command == "POST":
                return self.login_token(self.json_body())
            if path == "/api/login/refresh" and self.command == "POST":
                return self.login_refresh(self.json_body())

            user = org.bearer(self.headers.get("Authorization"))
            if user is None:
                return self.reply(401, {"error": "unauthorized"})
            if path == "/api/users/me" and self.command == "GET":
                return self.reply(200, user, user=user["id"])
            if path == "/api/tools" and self.command == "GET":
                tools = [{"appType": e["id"], "build": e["build"]} for e, _ in org.packages.values() if org.allowed(e["id"]) and org.listed(e)]
                return self.reply(200, {"tools": tools}, user=user["id"])
            if path == "/api/tools/settings" and self.command == "POST":
                asked = self.json_body().get("tools", [])
                tools = [t for t in (org.settings_for(a["appType"], a["build"]) for a in asked) if t]
                return self.reply(200, {"tools": tools}, user=user["id"])
            if path.startswith("/api/plugins/") and self.command in ("GET", "HEAD"):
                target = org.plugins.get(path[len("/api/plugins/"):])
                if target is None:
                    return self.reply(404, {"error": "no such plugin"})
                return self.send_file(target, "application/zip", cut=False, user=user["id"])
            if path.startswith("/api/toolbox/feeds/") and self.command in ("GET", "HEAD"):
                name = path.rsplit("/", 1)[-1]
                signed = org.feed(name[:-len(FEED_SUFFIX)]) if name.endswith(FEED_SUFFIX) else None
                if signed is None:
                    return self.reply(404, {"error": "no such feed"})
                return self.reply(200, signed, "application/octet-stream", user=user["id"])
            if path.startswith("/api/toolbox/downloads/") and self.command in ("GET", "HEAD"):
                host, _, rest = path[len("/api/toolbox/downloads/"):].partition("/")
                file_name = rest.rsplit("/", 1)[-1]
                package = (org.packages.get(file_name) or org.patches.get(file_name)) if host == org.args.package_host else None
                if package is None:
                    return self.reply(404, {"error": "no such package"})
                return self.send_file(package[1], "application/gzip", cut=True, user=user["id"])
            return self.reply(404, {"error": "not found"})
        except (KeyError, ValueError, TypeError) as e:
            return self.reply(400, {"error": "bad request", "error_description": str(e)})

    def login(self, query):
        user_id = query.get("user") or self.org.org["users"][0]["id"]
        if self.org.user(user_id) is None or not query.get("challenge") or not query.get("state"):
            return self.reply(400, {"error": "invalid_request"})
        code = secrets.token_urlsafe(24)
        with self.org.lock:
            self.org.codes[code] = (user_id, query["challenge"], query["state"], time.time() + CODE_TTL)
        location = "jetbrains://toolbox/enterprise/auth?" + urlencode({"code": code, "state": query["state"]})
        return self.reply(302, "", "text/plain", {"Location": location}, user=user_id)

    def login_token(self, body):
        with self.org.lock:
            found = self.org.codes.pop(body.get("code", ""), None)
        if found is None or found[3] < time.time():
            return self.reply(400, {"error": "invalid_grant", "error_description": "unknown or expired code"})
        user_id, challenge, state, _ = found
        verifier = body.get("verifier", "")
        if state != body.get("state") or b64url(hashlib.sha256(verifier.encode()).digest()) != challenge:
            return self.reply(400, {"error": "invalid_grant", "error_description": "state or verifier mismatch"})
        return self.reply(200, self.org.token_reply(user_id), user=user_id)

    def login_refresh(self, body):
        refresh = body.get("refresh_token", "")
        claims = self.org.check(refresh, ("refresh",))
        with self.org.lock:
            if claims is None or refresh in self.org.used_refresh:
                return self.reply(400, {"error": "invalid_grant", "error_description": "bad refresh token"})
            self.org.used_refresh.add(refresh)
        return self.reply(200, self.org.token_reply(claims["u"]), user=claims["u"])

    def send_file(self, path, content_type, cut, user):
        size = os.path.getsize(path)
        start, end, status = 0, size - 1, 200
        headers = {"Accept-Ranges": "bytes"}
        ranges = self.headers.get("Range")
        if ranges:
            first, _, last = ranges.strip().removeprefix("bytes=").partition("-")
            start = int(first) if first else max(size - int(last), 0)
            end = min(int(last), size - 1) if first and last else size - 1
            if start >= size or start > end:
                return self.reply(416, "", "text/plain", {"Content-Range": f"bytes */{size}"}, user=user)
            status = 206
            headers["Content-Range"] = f"bytes {start}-{end}/{size}"
        length = end - start + 1
        limit = self.org.args.cut_after if cut and not ranges and self.org.args.cut_after is not None else length
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(length))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        sent = 0
        if self.command != "HEAD":
            with open(path, "rb") as f:
                f.seek(start)
                while sent < min(length, limit):
                    chunk = f.read(min(65536, min(length, limit) - sent))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    sent += len(chunk)
            if sent < length:
                self.wfile.flush()
                self.close_connection = True
                self.connection.shutdown(2)
        self.log_json(status, user=user, range=ranges, sent=sent, cut=sent < length and self.command != "HEAD")


def main():
    parser = argparse.ArgumentParser(description="Enterprise-server stand-in")
    parser.add_argument("--port", type=int, default=int(os.environ.get("TBE_PORT", "0")))
    parser.add_argument("--data", default=os.path.join(HERE, "tbe-data"))
    parser.add_argument("--work", default=os.path.join(tempfile.gettempdir(), "tbe-stand-in"))
    parser.add_argument("--package-host", default="tools.tbe.invalid")
    parser.add_argument("--allow", action="append", help="allow only these tool ids (default: organization.json)")
    parser.add_argument("--access-ttl", type=int, default=3600, help="access token lifetime, seconds")
    parser.add_argument("--cut-after", type=int)
    parser.add_argument("--tamper", action="store_true")
    parser.add_argument("--wrong-checksum", action="append", help="the feed gives these tool ids' packages a wrong sha-256")
    parser.add_argument("--released-by", metavar="YYYY-MM-DD", help="list only the builds released by this day")
    parser.add_argument("--self-update", metavar="BUILD", help="the feed also offers this newer build of the app itself")
    parser.add_argument("--min-version", help="the app version the organization requires at least (default: organization.json)")
    args = parser.parse_args()

    Handler.org = Organization(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    Handler.base_url = Handler.org.base_url = f"http://127.0.0.1:{server.server_address[1]}"
    config_path = os.path.join(args.work, "enterprise-config.json")
    admin = Handler.org.token("admin", Handler.org.org["users"][0]["id"], 0)
    with open(config_path, "w") as f:
        json.dump({"tbeServerUrl": Handler.base_url, "companyName": Handler.org.org["companyName"],
                   "overriddenAuthorization": "Bearer " + admin}, f, indent=2)
    print(Handler.base_url, flush=True)
    print(config_path, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
