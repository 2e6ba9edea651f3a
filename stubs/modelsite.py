#!/usr/bin/env python3
# Stand-in for the model download site (modelscope.cn's repo API), which this machine can't reach.
# Usage: modelsite.py <folder> <port>. Serves, on 127.0.0.1, the file of <folder> that the request's
# FilePath parameter names, with Content-Length; a "Range: bytes=N-" request gets 206 and the rest.
import os, shutil, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

folder = sys.argv[1]


def watch_parent():
    # Ends with the app (or test) process that started it.
    parent = os.getppid()
    while os.getppid() == parent:
        time.sleep(1)
    os._exit(0)


threading.Thread(target=watch_parent, daemon=True).start()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        name = os.path.basename(parse_qs(urlparse(self.path).query).get("FilePath", [""])[0])
        path = os.path.join(folder, name)
        if not name or not os.path.isfile(path):
            self.send_error(404)
            return
        size = os.path.getsize(path)
        start = 0
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes=") and rng.endswith("-"):
            start = int(rng[6:-1])
            if start >= size:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, size - 1, size))
        else:
            self.send_response(200)
        self.send_header("Content-Length", str(size - start))
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            try:
                shutil.copyfileobj(f, self.wfile, 256 * 1024)
            except (BrokenPipeError, ConnectionResetError):
                pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler)
print("model site stand-in on http://127.0.0.1:%d serving %s" % (server.server_address[1], folder), flush=True)
server.serve_forever()
