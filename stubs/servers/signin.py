#!/usr/bin/env python3
"""Stand-in for the sign-in services and the Space API the app talks to (they are not rebuilt here):

- the personal account: its config XML (GET /config/JetBrainsAccount.xml naming the two endpoints below),
  the authorize endpoint (GET /oauth2/auth) and the token endpoint (POST /oauth2/token: authorization_code
  with PKCE, refresh_token), whose replies carry an unsigned OpenID Connect id_token;
- a Space instance at the same address: GET /healthcheck, GET /oauth/auth, POST /oauth/token (client
  credentials as HTTP Basic), GET /api/http/team-directory/profiles/me, GET /api/http/organization,
  GET /d/{logoId} (a PNG), GET /api/http/projects?starred=true and
  GET /api/http/projects/{id}/repositories/{repo}/url.

It issues and checks its own codes and tokens (kept in memory): a code is single-use, lives 10 minutes and is
bound to its client, redirect URI and PKCE challenge; refresh tokens rotate; API calls need a live access token.
The authorize endpoint acts as a browser whose user is already signed in and consents: it answers with a
redirect to the app's redirect URI carrying the code and the state. The personal account's user is the data's
"jba" one, or with login_hint=<jba_login> one of its "jba_users"; codes and refresh tokens keep their user.
The app's Space client id and secret are the redacted placeholders of its code; they are what this accepts.

Users, the organization and the projects come from a JSON data file (default: signin-data.json beside this).
Listens on 127.0.0.1 only. Usage:
  python3 signin.py [--port N] [--data FILE] [--access-ttl S] [--refresh-ttl S]
Port 0 (the default, or env SIGNIN_PORT) picks a free port; the first line printed is the base URL.
"""
import argparse
import base64
import hashlib
import json
import os
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlencode, urlsplit

JBA_CLIENT_ID = "toolbox"
SPACE_CLIENT_ID = "<space-client-id>"
SPACE_CLIENT_SECRET = "<space-client-secret>"
CODE_TTL = 600


def b64url(data: bytes) -> str:
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def png(rgb: str) -> bytes:
    """A 16x16 PNG of one colour, e.g. '#3d7ab8'."""
    pixel = bytes.fromhex(rgb.lstrip("#"))
    rows = b"".join(b"\x00" + pixel * 16 for _ in range(16))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class OAuthError(Exception):
    def __init__(self, status, error, description):
        super().__init__(description)
        self.status, self.error, self.description = status, error, description


class Store:
    """Codes and tokens issued, per realm ('jba' or 'space')."""

    def __init__(self, access_ttl, refresh_ttl):
        self.lock = threading.Lock()
        self.codes, self.access, self.refresh = {}, {}, {}
        self.access_ttl, self.refresh_ttl = access_ttl, refresh_ttl

    def new_code(self, realm, params):
        method = params.get("code_challenge_method")
        challenge = params.get("code_challenge") or params.get("challenge")
        if method not in (None, "S256", "plain"):
            raise OAuthError(400, "invalid_request", f"Unsupported code_challenge_method {method}")
        code = secrets.token_urlsafe(24)
        with self.lock:
            self.codes[code] = dict(realm=realm, client_id=params.get("client_id"),
                                    redirect_uri=params.get("redirect_uri"), challenge=challenge,
                                    method=method or ("plain" if challenge else None), expires=time.time() + CODE_TTL,
                                    user=params.get("login_hint"))
        return code

    def redeem_code(self, realm, form):
        code = form.get("code", "")
        with self.lock:
            entry = self.codes.pop(code, None)  # single use, even when the check below fails
        if entry is None or entry["realm"] != realm or entry["expires"] < time.time():
            raise OAuthError(400, "invalid_grant", "The authorization code is unknown, used or expired")
        if form.get("client_id") != entry["client_id"]:
            raise OAuthError(400, "invalid_grant", "The code was issued to another client")
        if form.get("redirect_uri") != entry["redirect_uri"]:
            raise OAuthError(400, "invalid_grant", "The redirect_uri differs from the one of the authorization request")
        if entry["challenge"]:
            verifier = form.get("code_verifier") or form.get("verifier") or ""
            computed = b64url(hashlib.sha256(verifier.encode()).digest()) if entry["method"] == "S256" else verifier
            if not secrets.compare_digest(computed, entry["challenge"]):
                raise OAuthError(400, "invalid_grant", "The PKCE code verifier does not match the challenge")
        return self.issue(realm, entry["client_id"], entry["user"])

    def redeem_refresh(self, realm, form):
        with self.lock:
            entry = self.refresh.pop(form.get("refresh_token", ""), None)  # rotated
        if entry is None or entry["realm"] != realm or entry["expires"] < time.time():
            raise OAuthError(400, "invalid_grant", "The refresh token is unknown, revoked or expired")
        if form.get("client_id", entry["client_id"]) != entry["client_id"]:
            raise OAuthError(400, "invalid_grant", "The refresh token was issued to another client")
        return self.issue(realm, entry["client_id"], entry["user"])

    def issue(self, realm, client_id, user):
        """Returns the token reply and the user it is for."""
        access, refresh, now = secrets.token_urlsafe(32), secrets.token_urlsafe(32), time.time()
        with self.lock:
            self.access[access] = dict(realm=realm, expires=now + self.access_ttl)
            self.refresh[refresh] = dict(realm=realm, client_id=client_id, expires=now + self.refresh_ttl, user=user)
        return dict(access_token=access, refresh_token=refresh, token_type="Bearer",
                    expires_in=self.access_ttl, refresh_expires_in=self.refresh_ttl), user

    def check_access(self, realm, header):
        kind, _, token = (header or "").partition(" ")
        with self.lock:
            entry = self.access.get(token) if kind.lower() == "bearer" else None
        return entry is not None and entry["realm"] == realm and entry["expires"] >= time.time()


class Handler(BaseHTTPRequestHandler):
    server_version = "signin-stand-in"

    # --- plumbing
    def log_message(self, fmt, *args):
        sys.stderr.write("signin: " + (fmt % args) + "\n")

    def send(self, status, body, content_type="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def base_url(self):
        host, port = self.server.server_address[:2]
        return f"http://{host}:{port}"

    def form(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode()
        if self.headers.get("Content-Type", "").startswith("application/json"):
            return {k: str(v) for k, v in json.loads(raw or "{}").items()}
        return {k: v[-1] for k, v in parse_qs(raw, keep_blank_values=True).items()}

    # --- routes
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        path = url.path
        data, store = self.server.data, self.server.store
        if path == "/config/JetBrainsAccount.xml":
            base = self.base_url()
            return self.send(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<JetBrainsAccount>\n"
                                  f"  <authEndpoint>{base}/oauth2/auth</authEndpoint>\n"
                                  f"  <tokenEndpoint>{base}/oauth2/token</tokenEndpoint>\n"
                                  "</JetBrainsAccount>\n", "application/xml")
        if path == "/oauth2/auth":
            return self.authorize("jba", query, JBA_CLIENT_ID)
        if path == "/oauth/auth":
            return self.authorize("space", query, SPACE_CLIENT_ID)
        if path == "/healthcheck":
            return self.send(200, "OK", "text/plain")
        if not path.startswith(("/api/http/", "/d/")):
            return self.send(404, {"error": "not_found", "error_description": path})
        if not store.check_access("space", self.headers.get("Authorization")):
            return self.send(401, {"error": "invalid_token", "error_description": "A live Space access token is needed"})
        space = data["space"]
        parts = path.strip("/").split("/")
        if path == "/api/http/team-directory/profiles/me":
            return self.send(200, {"username": space["username"],
                                   "name": {"firstName": space["firstName"], "lastName": space["lastName"]}})
        if path == "/api/http/organization":
            return self.send(200, {"name": space["organization"], "logoId": "logo" if space.get("logoColor") else None})
        if parts[0] == "d" and len(parts) == 2 and parts[1] == "logo" and space.get("logoColor"):
            return self.send(200, png(space["logoColor"]), "image/png")
        if path == "/api/http/projects":
            projects = [p for p in space["projects"]
                        if query.get("starred") != "true" or p.get("starred")]
            return self.send(200, {"next": len(projects), "totalCount": len(projects), "data": [
                {"id": p["id"], "name": p["name"], "repos": [{"id": f"{p['id']}-{r}", "name": r} for r in p["repos"]]}
                for p in projects]})
        if len(parts) == 7 and parts[:3] == ["api", "http", "projects"] and parts[4] == "repositories" and parts[6] == "url":
            project = next((p for p in space["projects"] if p["id"] == parts[3]), None)
            if project is None or parts[5] not in project["repos"]:
                return self.send(404, {"error": "not_found", "error_description": "No such repository"})
            host = self.server.server_address[0]
            key = project.get("key", project["id"]).lower()
            return self.send(200, {"httpUrl": f"{self.base_url()}/git/{key}/{parts[5]}.git", "sshHost": host,
                                   "sshUrl": f"ssh://git@{host}/{key}/{parts[5]}.git"})
        return self.send(404, {"error": "not_found", "error_description": path})

    def authorize(self, realm, query, client_id):
        redirect = query.get("redirect_uri")
        if query.get("client_id") != client_id or not redirect:
            return self.send(400, f"Unknown client or no redirect_uri: {query.get('client_id')}", "text/plain")
        reply = {}
        if realm == "jba" and query.get("login_hint") and self.jba_user(query["login_hint"]) is None:
            reply = dict(error="login_required", error_description=f"No user {query['login_hint']}")
        elif query.get("response_type") != "code":
            reply = dict(error="unsupported_response_type", error_description="Only the code flow is served")
        else:
            try:
                reply = dict(code=self.server.store.new_code(realm, query))
            except OAuthError as e:
                reply = dict(error=e.error, error_description=e.description)
        if "state" in query:
            reply["state"] = query["state"]
        location = redirect + ("&" if "?" in redirect else "?") + urlencode(reply, quote_via=quote)
        return self.send(302, "", "text/plain", [("Location", location)])

    def do_POST(self):
        path = urlsplit(self.path).path
        store = self.server.store
        try:
            if path == "/oauth2/token":
                realm = "jba"
                form = self.form()
                if form.get("client_id") != JBA_CLIENT_ID:
                    raise OAuthError(401, "invalid_client", "Unknown client")
            elif path == "/oauth/token":
                realm = "space"
                form = self.form()
                expected = "Basic " + base64.b64encode(f"{SPACE_CLIENT_ID}:{SPACE_CLIENT_SECRET}".encode()).decode()
                if self.headers.get("Authorization") != expected:
                    raise OAuthError(401, "invalid_client", "Client authentication failed")
            else:
                return self.send(404, {"error": "not_found", "error_description": path})
            grant = form.get("grant_type")
            if grant == "authorization_code":
                reply, user = store.redeem_code(realm, form)
            elif grant == "refresh_token":
                reply, user = store.redeem_refresh(realm, form)
            else:
                raise OAuthError(400, "unsupported_grant_type", f"Grant type {grant} is not served")
            if realm == "jba":
                reply["id_token"] = self.id_token(reply, self.jba_user(user))
            return self.send(200, reply)
        except OAuthError as e:
            return self.send(e.status, {"error": e.error, "error_description": e.description})

    def jba_user(self, login):
        """The personal account's user signed in to the browser: the default one, or the one named by login."""
        data = self.server.data
        return data["jba"] if not login else next(
            (u for u in [data["jba"]] + data.get("jba_users", []) if u["jba_login"] == login), None)

    def id_token(self, reply, user):
        now = int(time.time())
        claims = dict(user, iss=self.base_url(), aud=JBA_CLIENT_ID, iat=now,
                      exp=now + reply["expires_in"])
        return ".".join([b64url(json.dumps({"alg": "none", "typ": "JWT"}).encode()),
                         b64url(json.dumps(claims).encode()), ""])


def main():
    parser = argparse.ArgumentParser(description="Sign-in and Space API stand-in")
    parser.add_argument("--port", type=int, default=int(os.environ.get("SIGNIN_PORT", "0")))
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "signin-data.json"))
    parser.add_argument("--access-ttl", type=int, default=3600, help="access token lifetime, seconds")
    parser.add_argument("--refresh-ttl", type=int, default=30 * 86400, help="refresh token lifetime, seconds")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    with open(args.data, encoding="utf-8") as f:
        server.data = json.load(f)
    server.store = Store(args.access_ttl, args.refresh_ttl)
    print(f"http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
