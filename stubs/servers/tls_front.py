#!/usr/bin/env python3
"""Stand-in for a server whose HTTPS certificate no trusted CA issued (a self-hosted service with a
self-signed certificate, as the app's untrusted-certificate prompt meets it): it takes TLS connections with
the given certificate and key and relays each one, byte for byte, to a plain-HTTP stand-in (signin.py,
tbe.py, ...), so that stand-in is served over HTTPS.

Make a certificate for 127.0.0.1 with:
  openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=127.0.0.1 -addext subjectAltName=IP:127.0.0.1 \
      -keyout KEY -out CERT
With --proxy it is instead an HTTP proxy that intercepts HTTPS (as a company's inspecting proxy does): it
answers each connection's CONNECT for a --host (any other host gets 403) and serves TLS on the tunnel with a
certificate it issues for that host with openssl from the CA given (kept beside the CA), then relays to the plain stand-in. Make a
CA of your own (trusted by nothing) with:
  openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=Stand-in CA" -keyout CA_KEY -out CA_CERT
Listens on 127.0.0.1 only. Usage:
  python3 tls_front.py --cert CERT --key KEY --to HOST:PORT [--port N]
  python3 tls_front.py --proxy --cert CA_CERT --key CA_KEY --host NAME [--host NAME ...] --to HOST:PORT [--port N]
Port 0 (the default, or env TLS_FRONT_PORT) picks a free port; the first line printed is the base URL (with
--proxy, the proxy's address).
"""
import argparse
import os
import socket
import ssl
import subprocess
import threading


def pipe(source, target):
    try:
        while data := source.recv(65536):
            target.sendall(data)
    except OSError:
        pass
    finally:
        for s in (source, target):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass


def tunnel(client, hosts, issue):
    """Reads the proxy request on [client]; for a CONNECT to one of [hosts] answers 200 and gives the TLS
    context of that host (None otherwise, the client told why)."""
    head = b""
    while b"\r\n\r\n" not in head and len(head) < 65536 and (data := client.recv(4096)):
        head += data
    method, target = (head.split(b" ") + [b"", b""])[:2]
    host = target.decode(errors="replace").rpartition(":")[0]
    if method != b"CONNECT" or host not in hosts:
        client.sendall(b"HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
        return None
    client.sendall(b"HTTP/1.1 200 Connection established\r\n\r\n")
    return issue(host)


def issuer(ca_cert, ca_key):
    """The TLS context for a host, with a certificate the CA issues for it on first use and that is kept beside
    the CA as HOST.crt and HOST.key, so a later run shows the same certificate."""
    folder, contexts, lock = os.path.dirname(os.path.abspath(ca_cert)), {}, threading.Lock()

    def issue(host):
        with lock:
            if host not in contexts:
                cert, key = os.path.join(folder, f"{host}.crt"), os.path.join(folder, f"{host}.key")
                if not os.path.exists(cert):
                    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", f"/CN={host}",
                                    "-addext", f"subjectAltName=DNS:{host}", "-addext", "basicConstraints=critical,CA:FALSE",
                                    "-CA", ca_cert, "-CAkey", ca_key, "-keyout", key, "-out", cert], check=True, capture_output=True)
                contexts[host] = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
                contexts[host].load_cert_chain(cert, key)
            return contexts[host]
    return issue


def serve(client, context, upstream):
    if callable(context):
        context = context(client)
        if context is None:
            client.close()
            return
    try:
        secure = context.wrap_socket(client, server_side=True)
    except (OSError, ssl.SSLError):  # the client refused the certificate
        client.close()
        return
    plain = socket.create_connection(upstream)
    threading.Thread(target=pipe, args=(plain, secure), daemon=True).start()
    pipe(secure, plain)


def main():
    parser = argparse.ArgumentParser(description="TLS in front of a plain-HTTP stand-in")
    parser.add_argument("--port", type=int, default=int(os.environ.get("TLS_FRONT_PORT", "0")))
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--to", required=True, metavar="HOST:PORT")
    parser.add_argument("--proxy", action="store_true", help="a proxy: --cert and --key are a CA's")
    parser.add_argument("--host", action="append", default=[], help="with --proxy, a host it answers CONNECT for")
    args = parser.parse_args()
    host, port = args.to.rsplit(":", 1)
    if args.proxy:
        issue = issuer(args.cert, args.key)
        context = lambda client: tunnel(client, args.host, issue)
    else:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
    listener = socket.create_server(("127.0.0.1", args.port))
    print(f"{'http' if args.proxy else 'https'}://127.0.0.1:{listener.getsockname()[1]}", flush=True)
    while True:
        client, _ = listener.accept()
        threading.Thread(target=serve, args=(client, context, (host, int(port))), daemon=True).start()


if __name__ == "__main__":
    main()
