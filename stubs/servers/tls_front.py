#!/usr/bin/env python3
"""Stand-in for a server whose HTTPS certificate no trusted CA issued (a self-hosted service with a
self-signed certificate, as the app's untrusted-certificate prompt meets it): it takes TLS connections with
the given certificate and key and relays each one, byte for byte, to a plain-HTTP stand-in (signin.py,
tbe.py, ...), so that stand-in is served over HTTPS.

Make a certificate for 127.0.0.1 with:
  openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=127.0.0.1 -addext subjectAltName=IP:127.0.0.1 \
      -keyout KEY -out CERT
Listens on 127.0.0.1 only. Usage:
  python3 tls_front.py --cert CERT --key KEY --to HOST:PORT [--port N]
Port 0 (the default, or env TLS_FRONT_PORT) picks a free port; the first line printed is the base URL.
"""
import argparse
import os
import socket
import ssl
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


def serve(client, context, upstream):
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
    args = parser.parse_args()
    host, port = args.to.rsplit(":", 1)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    listener = socket.create_server(("127.0.0.1", args.port))
    print(f"https://127.0.0.1:{listener.getsockname()[1]}", flush=True)
    while True:
        client, _ = listener.accept()
        threading.Thread(target=serve, args=(client, context, (host, int(port))), daemon=True).start()


if __name__ == "__main__":
    main()
