#!/usr/bin/env python3
"""Stand-in for the AWS emulator: it is not the emulator, only what the dev service needs of it.

It takes --bind, --port and --auth, writes the credentials file and a CA certificate under
$HOME/.aws/emulator/<port>/, serves HTTPS with a server certificate that CA signed for 127.0.0.1,
answers GET /__admin/health with "ok", and hands every other request on to S3 at $S3PROXY_URL
(default http://host.docker.internal:8180), which does the real S3 work.
"""
import argparse
import http.client
import http.server
import os
import secrets
import ssl
import subprocess
import urllib.parse

parser = argparse.ArgumentParser()
parser.add_argument("--bind", default="0.0.0.0")
parser.add_argument("--port", type=int, default=9297)
parser.add_argument("--auth", default="on")
args = parser.parse_args()

state = os.path.join(os.environ.get("HOME", "/root"), ".aws", "emulator", str(args.port))
os.makedirs(state, exist_ok=True)
with open(os.path.join(state, "emulator_credentials"), "w") as credentials:
    credentials.write("[default]\naws_access_key_id = AKIA%s\naws_secret_access_key = %s\n"
                      % (secrets.token_hex(8).upper(), secrets.token_hex(20)))


def openssl(*arguments):
    subprocess.run(["openssl", *arguments], check=True, capture_output=True)


ca_key, ca, key, csr, cert, ext = (os.path.join(state, name) for name in
                                  ("ca.key", "ca.pem", "server.key", "server.csr", "server.pem", "san.ext"))
openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=AWS emulator stand-in CA",
        "-keyout", ca_key, "-out", ca)
openssl("req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=127.0.0.1", "-keyout", key, "-out", csr)
with open(ext, "w") as names:
    names.write("subjectAltName=IP:127.0.0.1,DNS:localhost\n")
openssl("x509", "-req", "-in", csr, "-CA", ca, "-CAkey", ca_key, "-CAcreateserial", "-days", "30",
        "-extfile", ext, "-out", cert)

upstream = urllib.parse.urlsplit(os.environ.get("S3PROXY_URL", "http://host.docker.internal:8180"))


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def forward(self):
        if self.path == "/__admin/health":
            self.reply(200, [("Content-Type", "text/plain")], b"ok")
            return
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else None
        connection = http.client.HTTPConnection(upstream.hostname, upstream.port or 80, timeout=60)
        try:
            # The Host header is kept, so the signature the client computed still matches.
            connection.request(self.command, self.path, body, dict(self.headers.items()))
            response = connection.getresponse()
            data = response.read()
            headers = [(name, value) for name, value in response.getheaders()
                       if name.lower() not in ("transfer-encoding", "connection", "content-length")]
            self.reply(response.status, headers, data)
        finally:
            connection.close()

    def reply(self, status, headers, data):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_PUT = do_POST = do_DELETE = do_HEAD = forward


server = http.server.ThreadingHTTPServer((args.bind, args.port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("emulator server information: listening on https://%s:%d (auth %s)" % (args.bind, args.port, args.auth),
      flush=True)
server.serve_forever()
