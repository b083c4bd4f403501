#!/usr/bin/env python3
"""Stand-in for the self-built lyric API, a private server that cannot be had here.

Listens on 127.0.0.1 (port from argv[1]) for POST /musicLyric and POST /tool/musicLyric with the
app's MusicFileInfo JSON body, and answers the LRC text of the best match among the .lrc files in
lrc/ beside this file: their [ti:] title must equal the request's title, and one whose [ar:]
artist also matches wins; case is ignored. Nothing matching gives 404.
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LRC_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "lrc")


def tag(text, name):
    m = re.search(r"^\[%s:(.*)\]\s*$" % name, text, re.M)
    return m.group(1).strip().lower() if m else ""


def best_match(title, artist):
    title, artist = (title or "").strip().lower(), (artist or "").strip().lower()
    found = None
    for name in sorted(os.listdir(LRC_DIR)):
        with open(os.path.join(LRC_DIR, name), encoding="utf-8") as f:
            text = f.read()
        if title and tag(text, "ti") == title:
            if tag(text, "ar") == artist:
                return text
            found = found or text
    return found


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path not in ("/musicLyric", "/tool/musicLyric"):
            return self.send_error(404)
        try:
            info = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.send_error(400)
        text = best_match(info.get("title"), info.get("artist"))
        if text is None:
            return self.send_error(404)
        body = text.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
