#!/usr/bin/env python3
"""Stand-in for the shops that the programs read: one HTTP proxy on 127.0.0.1 that answers for every
shop host itself, from a small catalogue kept here. Plain http:// requests arrive by absolute URL;
https:// ones arrive through CONNECT and are ended here with a certificate made at start (openssl)
for the shops' host names; a PKCS12 trust store for the JVM (keytool) is written beside it.

Usage: shops.py PORT DIR  -- writes DIR/cert.pem, DIR/key.pem, DIR/trust.p12, then prints "ready".
"""
import json
import os
import re
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

SHOPS = {}  # host -> handler(req) -> (status, content type, body)


def shop(*hosts):
    def register(handler):
        for host in hosts:
            SHOPS[host] = handler
        return handler
    return register


class Request:
    def __init__(self, method, url, headers, body):
        parts = urlsplit(url)
        self.method, self.host, self.path = method, parts.hostname, unquote(parts.path)
        self.query = {k: v[0] for k, v in parse_qs(parts.query).items()}
        self.headers, self.body = headers, body
        self.form = {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace")).items()}
        cookie = headers.get("Cookie", "")
        self.cookies = dict(c.strip().split("=", 1) for c in cookie.split(";") if "=" in c)


def html(body, title=""):
    return 200, "text/html; charset=utf-8", f"<!DOCTYPE html><html><head><title>{title}</title></head><body>{body}</body></html>"


def xml(body):
    return 200, "application/xml; charset=utf-8", '<?xml version="1.0" encoding="UTF-8"?>' + body


def js(data):
    return 200, "application/json; charset=utf-8", json.dumps(data, ensure_ascii=False)


NOT_FOUND = (404, "text/html; charset=utf-8", "<html><body><h1>404</h1></body></html>")


def esc(text):
    return str(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    scheme_host = None  # "https://host" inside a CONNECT tunnel

    def log_message(self, fmt, *args):
        pass

    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        tls = self.server.tls.wrap_socket(self.connection, server_side=True)
        tunnel = type("Tunnel", (Handler,), {"scheme_host": "https://" + self.path.split(":")[0]})
        tunnel(tls, self.client_address, self.server)
        self.close_connection = True

    def answer(self):
        url = self.path if self.scheme_host is None else self.scheme_host + self.path
        body = self.rfile.read(int(self.headers.get("Content-Length", 0) or 0))
        req = Request(self.command, url, self.headers, body)
        handler = SHOPS.get(req.host)
        try:
            status, ctype, content = handler(req) if handler else NOT_FOUND
        except Exception as e:  # a fault of the stand-in itself shows as a 500 with its reason
            status, ctype, content = 500, "text/plain", repr(e)
        data = content if isinstance(content, bytes) else content.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_HEAD = answer


def make_certificate(folder):
    names = ",".join("DNS:" + h for h in SHOPS)
    key, cert = os.path.join(folder, "key.pem"), os.path.join(folder, "cert.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                    "-days", "3", "-subj", "/CN=shops stand-in", "-addext", "subjectAltName=" + names],
                   check=True, capture_output=True)
    store = os.path.join(folder, "trust.p12")
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "shops", "-file", cert, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


# ---- shop.example: NornetraCom's Google Shopping feeds ----

NORNETRA = [  # id, type (uk, ru), title (uk, ru), price
    (101, ("Добавки > Вітаміни", "Добавки > Витамины"), ("Вітамін C", "Витамин C"), 120),
    (102, ("Косметика > Креми", "Косметика > Кремы"), ("Крем для рук", "Крем для рук"), 80),
    (103, ("Добавки > Омега", "Добавки > Омега"), ("Омега-3", "Омега-3"), 300),
    (104, ("Спорт", "Спорт"), ("Шейкер", "Шейкер"), 95),
]


@shop("shop.example")
def nornetra(req):
    lang = {"3": 0, "1": 1}.get(req.query.get("langId"))
    if not req.path.startswith("/marketplace-integration/google-feed/") or lang is None:
        return NOT_FOUND
    items = "".join(
        f"\n<item>\n<g:id>{i}</g:id>\n<title>{esc(title[lang])}</title>\n<link>https://shop.example/p/{i}</link>\n"
        f"<g:price>{price}.00 UAH</g:price>\n<g:product_type>{esc(kind[lang])}</g:product_type>\n</item>"
        for i, kind, title, price in NORNETRA)
    return xml(f'\n<rss xmlns:g="http://base.google.com/ns/1.0" version="2.0">\n<channel>\n<title>Feed</title>{items}\n</channel>\n</rss>')


def main():
    port, folder = int(sys.argv[1]), sys.argv[2]
    os.makedirs(folder, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    server.tls = make_certificate(folder)
    print("ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
