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


# ---- optionauto.com.ua (plain HTTP): JSON-RPC catalogue and product pages ----

OPTION = {  # (brand, code) -> art_id, description, categories, stock entries
    ("bosch", "0451103079"): ("7001", "Фільтр масляний", ["139", "2"], [{"price": 310.5, "qty": 4}, {"price": 295.0, "qty": 1}]),
    ("mann", "w7195"): ("7002", "Фільтр масляний W", ["139"], [{"price": 250.0, "qty": 0}]),
    ("febi", "22011"): ("7003", "Свічка запалювання", ["139"], []),
    ("ngk", "bkr6e"): ("7004", "Свічка NGK", ["2"], [{"qty": 9}, {"price": 99.9, "qty": 2}]),
}
OPTION_PAGE = 2  # articles per page


@shop("optionauto.com.ua")
def optionauto(req):
    if req.path == "/API/catalog" and req.method == "POST":
        call = json.loads(req.body or b"{}")
        params = call.get("params", {})
        if call.get("method") == "get_catalog_category_parts":
            found = [{"clear_brand_name": b, "clear_code": c} for (b, c), v in OPTION.items() if params.get("id") in v[2]]
            page = int(params.get("page", "1"))
            result = {"articles": found[(page - 1) * OPTION_PAGE:page * OPTION_PAGE]}
        elif call.get("method") == "get_substitutes_stock":
            art = str(params.get("art_id"))
            result = {a: stock for a, _, _, stock in OPTION.values() if a == art and stock}
        else:
            return 200, "application/json", json.dumps({"jsonrpc": "2.0", "id": call.get("id"), "error": {"code": -32601}})
        return js({"jsonrpc": "2.0", "id": call.get("id"), "result": result})
    m = re.fullmatch(r"/catalog/item/([^/]+)/([^/]+)", req.path)
    if not m or (m[1], m[2]) not in OPTION:
        return NOT_FOUND
    art, description, cats, _ = OPTION[(m[1], m[2])]
    data = {"vue_data": {
        "item": {"art_id": art, "brand_name": m[1].upper(), "code": m[2].upper(), "description": description},
        "photos": [{"remote_path": "/img/parts/", "link": f"/{m[2]}-{n}.jpg"} for n in (1, 2)],
        "catalog_info": {cats[0]: {"breadcrumbs": "Автозапчастини / Фільтри / " + description}},
        "barcodes": [{"barcode": "482" + art}, {"barcode": "590" + art}]}}
    return html(f'<h1>{esc(description)}</h1><script id="data" type="application/json">{json.dumps(data, ensure_ascii=False)}</script>')


# ---- uwp.thiecommerce.com: RealTruckCom's option drill-down ----

TRUCKS = {"ford": ("Ford", ["f-150", "ranger"]), "ram": ("Ram", ["1500"]), "chevrolet": ("Chevrolet", ["silverado", "colorado"]),
          "gmc": ("GMC", ["sierra"])}
BEDS = [("5-5-ft", "5.5 ft Bed"), ("6-5-ft", "6.5 ft Bed"), ("8-ft", "8 ft Bed"), ("4-ft", "4 ft Bed")]


@shop("uwp.thiecommerce.com")
def realtruck(req):
    if not re.fullmatch(r"/uwp-v3/channels/[^/]+/ordercontrols/[\w-]+", req.path) or req.method != "POST":
        return NOT_FOUND
    chosen = json.loads(req.body or b"{}")
    if "makeSlug" not in chosen:
        return js({"drill": {"type": "makeSlug", "options": [{"slug": k, "text": v[0]} for k, v in TRUCKS.items()]}})
    if "modelSlug" not in chosen:
        models = TRUCKS[chosen["makeSlug"]][1]
        return js({"drill": {"type": "modelSlug", "options": [{"slug": m, "text": m.title()} for m in models]}})
    if "bedSlug" not in chosen:
        return js({"drill": {"type": "bedSlug", "options": [{"slug": b, "text": t} for b, t in BEDS]}})
    bed = chosen["bedSlug"]
    line = "undercover-elite-lx"
    sku = "UX" + re.sub(r"\D", "", bed).ljust(3, "0")
    return js({"product": {
        "name": "UnderCover Elite LX " + bed, "sku": sku, "mpn": sku + "-M", "googleProductId": "g" + sku,
        "description": {"main": "<p>Painted hard tonneau cover.</p>"},
        "installation": {"content": "", "videos": [{"id": "vid" + sku, "duration": 60, "title": "Install"}],
                         "files": [{"filename": f"files/{sku}.pdf", "folder": "files", "title": "Guide"}]},
        "warranty": {"content": "Limited 3 year"}, "specSheet": [{"key": "Material", "value": "ABS"}, {"key": "Bed", "value": bed}],
        "features": {"content": "<ul><li>Lockable</li></ul>"}, "brand": {"name": "UnderCover", "slug": "undercover"},
        "gallery": [{"key": "k1", "filename": sku + "-1.jpg"}, {"key": "k2", "filename": sku + "-2.jpg"}],
        "productLineSlug": line}})


# ---- zennonia.ua: product pages with variant links, Ukrainian and /rus/ ----

ZENNONIA = {  # slug -> title, new price, old price, model, in stock, group, colour
    "iphone-15-black": ("iPhone 15 Black", 38999, 41999, "MTP03", True, "iphone-15", "Black"),
    "iphone-15-blue": ("iPhone 15 Blue", 38999, 0, "MTP43", False, "iphone-15", "Blue"),
    "airpods-pro": ("AirPods Pro", 9999, 0, "MTJV3", True, None, None),
    "watch-9": ("Apple Watch 9", 17999, 19999, "MR933", True, None, None),
}


@shop("zennonia.ua")
def zennonia(req):
    ru = req.path.startswith("/rus/")
    slug = req.path[5 if ru else 1:].strip("/")
    if slug not in ZENNONIA:
        return NOT_FOUND
    title, new, old, model, stock, group, colour = ZENNONIA[slug]
    root = "https://zennonia.ua/rus/" if ru else "https://zennonia.ua/"
    options = cross = ""
    if group:
        others = [s for s, v in ZENNONIA.items() if v[5] == group]
        options = "".join(f'<a href="{root}{s}/">{ZENNONIA[s][6]}</a>' for s in others)
        cross = ('<div class="cross_block"><p class="cross_title">' + ("Цвет:" if ru else "Колір:") + "</p>"
                 + "".join(f'<a class="activ" href="{root}{s}/">{ZENNONIA[s][6]}</a>' if s == slug else f'<a href="{root}{s}/">{ZENNONIA[s][6]}</a>' for s in others)
                 + "</div>")
    fmt = lambda v: f"{v:,}".replace(",", " ") + " грн"
    return html(
        f'<a class="breadcrumbs-link" href="{root}">{"Главная" if ru else "Головна"}</a><a class="breadcrumbs-link" href="{root}apple/">Apple</a>'
        f'<h1 data-label="product">{esc(title)}</h1><div class="product-img__slider-main">'
        f'<a href="https://zennonia.ua/image/{slug}-1.jpg"></a><a href="https://zennonia.ua/image/{slug}-2.jpg"></a><a href="https://zennonia.ua/image/{slug}-1.jpg"></a></div>'
        f'<div class="product-info__option">{options}</div>{cross}'
        f'<span class="price-new__uah">{fmt(new)}</span>' + (f'<span class="price-old__uah">{fmt(old)}</span>' if old else "")
        + f'<div class="product_model">Модель: <span class="pif-vendor-num">{model}</span></div>'
        f'<div class="product-info__flex-status">{("Есть в наличии" if ru else "В наявності") if stock else ("Нет в наличии" if ru else "Немає в наявності")}</div>'
        + ('<button id="button-cart">Купити</button>' if stock else "")
        + f'<div class="attribute-group-list"><div><div class="attribute-name">{"Память" if ru else "Пам’ять"}</div><div class="attribute-text">128 GB</div><div></div></div>'
        f'<div><div class="attribute-name">Гарантія</div></div></div>'
        f'<section id="block-description"><p>{esc(title)} — {"описание" if ru else "опис"}.</p></section>')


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
