#!/usr/bin/env python3
"""Stand-in for the app's update servers (xkt.app.example and xkt.backup.example), which
cannot be had here. It is not the real server: a small replacement written from the app's
callers (AppUpdate, NetApi, AppVerInfo).

  GET /api/appUpdate.php?pgName=P&channel=C
      {"ret":1,"appVerInfo":{...}} for a package P that the data file lists, {"ret":0} otherwise;
      fileSize and fileMD5 are worked out from the APK file, non-ASCII text goes out as \\uXXXX.
  GET /download/NAME
      the file NAME in this folder (the record's apkUrl names it).

Both host names are answered over TLS on this machine's port 443; stubs/hosts points them at
127.0.0.1 (the JVM reads it through -Djdk.net.hosts.file). tls.pem holds the stand-in's own
self-signed key and certificate (for both names); truststore.p12 holds that certificate for the
tests' JVM (-Djavax.net.ssl.trustStore, password changeit). --down HOST answers 503 for that
host name, as if it were unreachable, so that the backup server's branch can be run.

  python3 stubs/update_server.py [--data FILE] [--down HOST]
"""
import argparse, hashlib, json, os, ssl, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def app_ver_info(data_file, pg_name):
    with open(data_file, encoding="utf-8") as f:
        record = json.load(f).get(pg_name)
    if record is None:
        return {"ret": 0}
    name = os.path.basename(urllib.parse.urlparse(record["apkUrl"]).path)
    with open(os.path.join(HERE, name), "rb") as f:
        apk = f.read()
    info = dict(record, pgName=pg_name, fileSize=len(apk), fileMD5=hashlib.md5(apk).hexdigest())
    return {"ret": 1, "appVerInfo": info}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urllib.parse.urlparse(self.path)
        if host in self.server.down:
            return self.send_error(503)
        if url.path == "/api/appUpdate.php":
            query = urllib.parse.parse_qs(url.query)
            body = json.dumps(app_ver_info(self.server.data, query.get("pgName", [""])[0])).encode()
            kind = "application/json"
        elif url.path.startswith("/download/"):
            path = os.path.join(HERE, os.path.basename(url.path))
            if not os.path.isfile(path):
                return self.send_error(404)
            with open(path, "rb") as f:
                body = f.read()
            kind = "application/vnd.android.package-archive"
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host") if self.headers else "-", fmt % args))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's update servers")
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--down", action="append", default=[])
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(HERE, "tls.pem"))
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    server.data, server.down = args.data, set(args.down)
    print("update server stand-in on port 443 (TLS), data %s, down %s" % (args.data, sorted(server.down)), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
