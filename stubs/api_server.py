#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had here; not the real server.

Serves the articles, user stories and links of data.json page by page, records contact messages
as JSON lines in a file, and serves the images in images/. Python's standard library only.

    python3 stubs/api_server.py [--port 8080] [--messages stubs/messages.jsonl]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
LISTS = {"/articles": "articles", "/user_stories": "user_stories", "/links": "links"}
CONTACT_FIELDS = ["name", "email", "subject", "content"]


class Handler(BaseHTTPRequestHandler):
    data = {}
    messages = ""

    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        if url.path in LISTS:
            self.send_json(self.page(LISTS[url.path], query))
        elif url.path == "/contact_us":
            self.send_json(self.contact(query))
        elif url.path.startswith("/images/") and os.path.isfile(os.path.join(HERE, url.path[1:])):
            with open(os.path.join(HERE, url.path[1:]), "rb") as f:
                self.send_body(f.read(), "image/png")
        else:
            self.send_error(404)

    def page(self, key, query):
        page, limit = int(query.get("page", "1")), int(query.get("limit", "10"))
        items = self.data[key]
        chosen = [dict(item) for item in items[(page - 1) * limit:page * limit]]
        for item in chosen:
            # data.json names images by path; the app loads them from this server.
            if item.get("image"):
                item["image"] = "http://%s/%s" % (self.headers["Host"], item["image"])
        next_page = "Available" if page * limit < len(items) else "Not Available"
        return {"res_type": "Success", "next_page": next_page, key: chosen}

    def contact(self, query):
        for field in CONTACT_FIELDS:
            if not query.get(field, "").strip():
                return {"res_type": "MsgShow", "msg": "Please enter your %s" % field}
        message = {field: query.get(field, "") for field in CONTACT_FIELDS + ["version"]}
        with open(self.messages, "a", encoding="utf-8") as f:
            f.write(json.dumps(message, ensure_ascii=False) + "\n")
        return {"res_type": "Success", "msg": "Thank you, %s. Your message has been received." % message["name"]}

    def send_json(self, reply):
        self.send_body(json.dumps(reply, ensure_ascii=False).encode("utf-8"), "application/json")

    def send_body(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--messages", default=os.path.join(HERE, "messages.jsonl"))
    args = parser.parse_args()
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        Handler.data = json.load(f)
    Handler.messages = args.messages
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print("Stand-in API server on http://localhost:%d/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
