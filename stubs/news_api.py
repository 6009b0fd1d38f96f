#!/usr/bin/env python3
"""Stand-in for the news site's JSON API (bp4a-api/v2), which can't be had here.

Serves the API the app uses on 127.0.0.1:PORT from news_data.json beside this file, computing
every answer from that data; keeps posted comments and contact messages in memory and prints
each one. Standard library only. Usage: python3 stubs/news_api.py PORT
"""
import json
import re
import struct
import sys
import zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA = json.loads((Path(__file__).parent / "news_data.json").read_text())
PREFIX = "/wp-json/bp4a-api/v2/"
IMAGES = "/wp-content/uploads/"
AUTHORS = {a["id"]: a["name"] for a in DATA["authors"]}
CATEGORIES = {c["id"]: c["title"] for c in DATA["categories"]}
POSTS = sorted(DATA["posts"], key=lambda p: p["date"], reverse=True)
# Which field of a post lists the ids that posts/{type}/{id} filters on
FILTERS = {"category": "categories", "post_tag": "tags", "taxonomy": "terms"}
comments = []
messages = []


def png(rgb, size=16):
    """A small solid PNG: the placeholder that every post image address serves."""
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


IMAGE = png((21, 101, 192))


def text(html):
    return re.sub(r"<[^>]+>", " ", html)


def item(post, host, full=False):
    """A post as the feeds give it; full adds its content and whether comments are open."""
    out = {
        "id": post["id"],
        "name": post["name"],
        "category": ", ".join(CATEGORIES[c] for c in post.get("categories", [])),
        "image_big": f"http://{host}{IMAGES}{post['id']}.png" if post.get("image") else None,
        "timeStamp": str(int(datetime.fromisoformat(post["date"].replace("Z", "+00:00")).timestamp() * 1000)),
        "author": AUTHORS[post["author"]],
        "url": f"http://{host}/?p={post['id']}",
        "is_protected": bool(post.get("password")),
        "post_password": post.get("password", ""),
    }
    if full:
        out.update(content=post["content"], comments_open=post.get("comments_open", False))
    return out


def find(post_id):
    return next((p for p in DATA["posts"] + DATA["pages"] if str(p["id"]) == post_id), None)


class Handler(BaseHTTPRequestHandler):

    def send(self, status, body, kind="application/json; charset=UTF-8"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        """The path below the API's address split on '/', and the query; None when not allowed."""
        url = urlsplit(self.path)
        if url.path.startswith(IMAGES) and url.path.endswith(".png"):
            self.send(200, IMAGE, "image/png")
            return None
        if not url.path.startswith(PREFIX):
            self.send(404, {"code": "rest_no_route", "message": "No route was found."})
            return None
        if not self.headers.get("Authorization", "").startswith("Basic "):
            self.send(401, {"code": "rest_forbidden", "message": "Sorry, you are not allowed to do that."})
            return None
        return url.path[len(PREFIX):].strip("/").split("/"), parse_qs(url.query)

    def do_GET(self):
        found = self.route()
        if found is None:
            return
        (name, *args), query = found
        host = self.headers.get("Host")
        if name == "settings":
            self.send(200, {k: DATA[k] for k in ("menu_type", "custom_menu", "categories")})
        elif name == "featured":
            feed = [item(p, host) for p in POSTS if p.get("featured")]
            self.send(200, {"total_items": len(feed), "feed": feed})
        elif name == "featured_category" and args:
            if args[0] not in CATEGORIES:
                self.send(200, {"error": "Unknown category"})
            else:
                feed = [item(p, host) for p in POSTS if args[0] in p["categories"]][:3]
                self.send(200, {"category": CATEGORIES[args[0]], "feed": feed})
        elif name == "posts" and args and (args[0] == "recent" or args[0] in FILTERS):
            key = FILTERS.get(args[0])
            wanted = args[1] if len(args) > 1 else ""
            self.send(200, {"feed": [item(p, host) for p in POSTS if key is None or wanted in p[key]]})
        elif name == "search":
            words = query.get("s", [""])[0].lower()
            matches = [p for p in POSTS if words in (p["name"] + " " + text(p["content"])).lower()]
            self.send(200, {"feed": [item(p, host) for p in matches]})
        elif name == "post" and args and find(args[0]):
            self.send(200, item(find(args[0]), host, full=True))
        elif name == "authors":
            count = lambda a: sum(1 for p in POSTS if p["author"] == a["id"])
            self.send(200, {"feed": [dict(a, post_count=count(a)) for a in DATA["authors"]]})
        else:
            self.send(404, {"code": "rest_post_invalid_id", "message": "Invalid post ID."})

    def do_POST(self):
        found = self.route()
        if found is None:
            return
        (name, *args), _ = found
        size = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(size).decode()).items()}
        if name == "post_comment" and args:
            post = find(args[0])
            if post is None:
                self.send(404, {"code": "rest_post_invalid_id", "message": "Invalid post ID."})
                return
            entry = (post["id"], form.get("comment_name", ""), form.get("comment_email", ""), form.get("post_comment", ""))
            if not post.get("comments_open"):
                self.send(200, {"error": "Comments are closed."})
            elif not all(entry[1:]):
                self.send(200, {"error": "Please fill in all the fields."})
            elif any(c[0] == entry[0] and c[1] == entry[1] and c[3] == entry[3] for c in comments):
                self.send(200, {"error": "Duplicate comment detected."})
            else:
                comments.append(entry)
                print(f"comment on {entry[0]} from {entry[1]} <{entry[2]}>: {entry[3]}", flush=True)
                self.send(200, {"status": "ok"})
        elif name == "contact":
            entry = tuple(form.get(k, "") for k in ("contact_name", "contact_email", "contact_message"))
            if not all(entry) or "@" not in entry[1]:
                self.send(200, {"error": "Please fill in all the fields."})
            else:
                messages.append(entry)
                print(f"contact message from {entry[0]} <{entry[1]}>: {entry[2]}", flush=True)
                self.send(200, {"status": "ok"})
        else:
            self.send(404, {"code": "rest_no_route", "message": "No route was found."})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"news API stand-in on http://127.0.0.1:{sys.argv[1]}{PREFIX}", flush=True)
    server.serve_forever()
