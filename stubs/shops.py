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
import struct
import threading
import zlib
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


# ---- vroda-ua.com: categories with subcategories, paged leaves, language buttons ----

VRODA_CATS = [
    ("profesiyna-tehnika-dlya-strizhki", "professional-naya-tehnika-dlya-strizhki", "Техніка", "Техника"),
    ("instrumenti-ta-aksesuari-dlya-barberiv-ta-perukariv", "instrumenty-i-aksessuary-dlya-barberov-i-parikmaherov", "Інструменти", "Инструменты"),
    ("immortal-profesiyna-kosmetika", "immortal-professional-naya-kosmetika", "Immortal", "Immortal"),
    ("instrumenti-dlya-manikyuru-ta-pedikyuru", "instrumenty-dlya-manikyura-i-pedikyura", "Манікюр", "Маникюр"),
    ("zasobi-dlya-doglyadu-perukars-koji-tehniki", "sredstva-dlya-uhoda-za-parikmaherskoy-tehnikoy", "Догляд за технікою", "Уход за техникой"),
    ("instrumenti-ta-aksesuari-dlya-grumingu", "instrumenty-i-aksessuary-dlya-gruminga", "Грумінг", "Груминг"),
    ("doglyad-za-oblichchyam-i-tilom", "uhod-za-licom-i-telom", "Обличчя і тіло", "Лицо и тело"),
    ("profesiyni-sushuari-ta-klimazoni-dlya-volossya", "professional-nye-sushuary-i-klimazony-dlya-volos", "Сушуари", "Сушуары"),
]
# the first category has two subcategories, the first of them over two pages; every other category one product
VRODA_SUBS = {0: [("mashynky", "Машинки", "Машинки", [1, 2, 3]), ("trimery", "Тримери", "Триммеры", [4])]}
VRODA_PAGE = 2


def vroda_products(index):
    return VRODA_SUBS.get(index) or [(None, None, None, [10 + index])]


@shop("vroda-ua.com")
def vroda(req):
    ru = req.path.startswith("/ru/")
    parts = req.path[4 if ru else 1:].strip("/").split("/")
    root = "https://vroda-ua.com/ru/" if ru else "https://vroda-ua.com/"
    home = "Главная" if ru else "Головна"
    m = re.fullmatch(r"product-(\d+)", parts[0])
    if m:
        n = int(m[1])
        return html(
            f'<h1 itemprop="name">{"Товар" if ru else "Товар"} {n}</h1><img class="main-image" data-zoom-image="https://vroda-ua.com/image/{n}-a.jpg">'
            f'<img class="main-image" data-zoom-image="https://vroda-ua.com/image/{n}-b.jpg"><div id="tab-description"><p>{"Описание" if ru else "Опис"} {n}</p></div>'
            f'<meta itemprop="price" content="{n * 100}.00"><meta itemprop="sku" content="VR-{n}">'
            + (f'<span class="price-old">{n * 100 + 50} грн</span>' if n % 2 else "")
            + ('<link itemprop="availability" href="https://schema.org/InStock">' if n != 2 else "")
            + f'<table class="product_specification"><tbody><tr><td>{"Вес" if ru else "Вага"}</td><td>{n}00 г</td></tr><tr><td>vendor</td><td>x</td></tr></tbody></table>'
            f'<a itemprop="manufacturer" href="#">Moser</a>')
    index = next((i for i, c in enumerate(VRODA_CATS) if c[1 if ru else 0] == parts[0]), None)
    if index is None or len(parts) > 2:
        return NOT_FOUND
    cat = VRODA_CATS[index]
    tail = "".join("/" + p for p in parts[1:])
    buttons = "".join(f"<li><button onclick=\"window.location = 'https://vroda-ua.com/{p}{tail}'\">{t}</button></li>"
                      for p, t in ((cat[0], "UA"), ("ru/" + cat[1], "RU")))
    crumbs = [home, cat[3 if ru else 2]]
    body = f'<div id="form-language"><ul class="dropdown-menu">{buttons}</ul></div>'
    subs = vroda_products(index)
    if len(parts) == 1 and subs[0][0]:
        body += "".join(f'<div class="cat_add"><a class="catpr" href="{root}{parts[0]}/{slug}">{t[1 if ru else 0]}</a></div>'
                        for slug, *t, _ in subs)
    else:
        sub = next((s for s in subs if s[0] == (parts[1] if len(parts) > 1 else None)), None)
        if sub is None:
            return NOT_FOUND
        if sub[0]:
            crumbs.append(sub[2 if ru else 1])
        page = int(req.query.get("page", "1"))
        body += "".join(f'<div class="raiting_thumb"><a href="{root}product-{n}">{n}</a></div>'
                        for n in sub[3][(page - 1) * VRODA_PAGE:page * VRODA_PAGE])
    return html('<ul class="breadcrumb">' + "".join(f'<li><span itemprop="name">{c}</span></li>' for c in crumbs) + "</ul>" + body)


# ---- beltavex.com: eight categories, product pages with variants; the language cookie picks Russian ----

BELTAVEX_CATS = ["c11-detskie-avtokresla", "c7-kolyaski", "c10-aksessuary", "c57-detskaya-mebel", "cgigiena",
                 "c58-detskiy-transport", "cdlya-puteshestviy", "cigrushki"]
# product number -> variants (product numbers of one group); the second category has five products on three pages
BELTAVEX_ITEMS = {0: [1, 2], 1: [3, 4, 5, 6, 7]}
BELTAVEX_VARIANTS = [[1, 9], [3, 4]]
BELTAVEX_PAGE = 2


@shop("beltavex.com")
def beltavex(req):
    ru = req.cookies.get("language") == "ru"
    m = re.fullmatch(r"/uk/(c[\w-]+)\.html", req.path)
    if m and m[1] in BELTAVEX_CATS:
        index = BELTAVEX_CATS.index(m[1])
        items = BELTAVEX_ITEMS.get(index, [20 + index])
        page, pages = int(req.query.get("page", "1")), (len(items) + BELTAVEX_PAGE - 1) // BELTAVEX_PAGE
        links = "".join(f'<div class="image"><a href="/uk/p{n}.html">{n}</a></div>' for n in items[(page - 1) * BELTAVEX_PAGE:page * BELTAVEX_PAGE])
        current = ' aria-current="page"'
        pager = "" if pages == 1 else '<ul class="pagination">' + "".join(
            f'<li{current if p == page else ""}><a href="?page={p}">{p}</a></li>' for p in range(1, pages + 1)) + "</ul>"
        return html(f'<h1 class="h1">Категорія {index}</h1>{links}{pager}')
    m = re.fullmatch(r"/uk/p(\d+)\.html", req.path)
    if not m:
        return NOT_FOUND
    n = int(m[1])
    group = next((g for g in BELTAVEX_VARIANTS if n in g), None)
    word = lambda uk, r: r if ru else uk
    stock = n % 3 != 0
    others = "".join(f'<a href="https://beltavex.com/uk/p{v}.html">{v}</a>' for v in group) if group else ""
    return html(
        (f'<div class="other_product_list">{others}</div><div class="variant_product"><span>{word("Сірий", "Серый")} {n}</span></div>' if group else "")
        + f'<div class="breadcrumbs"><a href="/">{word("Головна", "Главная")}</a><a href="/uk/c7-kolyaski.html">{word("Коляски", "Коляски")}</a></div>'
        f'<h1 itemprop="name">{word("Коляска", "Коляска")} {n}</h1>'
        f'<div class="code_box"><span>Артикул: <b>BX-{n}</b></span><span>{word("Код", "Код")}: <b>{n}{n}</b></span></div>'
        f'<div class="features_list"><div><div><span>{word("Вага", "Вес")}</span><span>{n} кг</span></div><div><span>x</span></div></div></div>'
        f'<div class="general_photo"><a href="/img/{n}-main.jpg"></a></div><div class="img_list"><a href="/img/{n}-1.jpg"></a><a href="/img/{n}-2.jpg"></a></div>'
        f'<div id="tab-body"><p>{word("Опис", "Описание")} {n}</p></div>'
        f'<link itemprop="availability" href="https://schema.org/{"InStock" if stock else "OutOfStock"}">'
        + (f'<meta itemprop="price" content="{n}000">' if n % 2 else f'<div class="price">{n} 500 грн</div>'))


# ---- zalnevia.ua: menu, categories with subcategories, paged listings, search, a language link ----

ZALNEVIA_MENU = [("dim", "Дім", "Дом", ["kuhnya", "vanna"]), ("sad", "Сад", "Сад", [])]
ZALNEVIA_ITEMS = {"kuhnya": [1, 2, 3], "vanna": [4], "sad": [5]}
ZALNEVIA_PAGE = 2


@shop("zalnevia.ua")
def zalnevia(req):
    ru = req.path.startswith("/ru/")
    parts = [p for p in req.path[4 if ru else 1:].split("/") if p]
    root = "https://zalnevia.ua/ru/" if ru else "https://zalnevia.ua/"
    word = lambda uk, r: r if ru else uk
    language = f'<nav id="language"><a href="https://zalnevia.ua/{"/".join(parts)}">UA</a><a href="https://zalnevia.ua/ru/{"/".join(parts)}">RU</a></nav>'
    crumbs = lambda *names: '<div class="breadcrumb-h1"><ul>' + "".join(f'<li><a href="{root}">{c}</a></li>' for c in (word("Головна", "Главная"),) + names) + "</ul></div>"
    if not parts:
        menu = "".join(f'<li><a href="/{"ru/" if ru else ""}{slug}">{word(uk, r)}</a></li>' for slug, uk, r, _ in ZALNEVIA_MENU)
        return html(f'<div id="menu"><div class="menu__collapse-wrap"><ul>{menu}</ul></div></div>')
    if parts[0] == "search":
        q = req.query.get("search", "").lower()
        found = [n for n in range(1, 6) if q and q in f"товар {n}"]
        return html("".join(f'<div class="product-thumb__image"><a href="/{"ru/" if ru else ""}product-{n}">{n}</a></div>' for n in found))
    m = re.fullmatch(r"product-(\d+)", parts[0])
    if m:
        n = int(m[1])
        sale = f'<meta property="product:sale_price:amount" content="{n * 90}">' if n % 2 else ""
        return html(
            f'{crumbs(word("Кухня", "Кухня"))}<h1 class="heading">{word("Товар", "Товар")} {n}</h1>'
            f'<div class="swiper-slide"><img src="https://zalnevia.ua/image/{n}.jpg"></div><div class="swiper-slide"><img src="https://zalnevia.ua/image/{n}.jpg"></div>'
            f'<div class="product-info-bottom-block" id="tabs">x</div><div class="product-info-bottom-block"><p>{word("Опис", "Описание")} {n}</p></div>'
            f'<meta property="product:price:amount" content="{n * 100}">{sale}'
            f'<meta property="product:availability" content="{"instock" if n != 3 else "out of stock"}">'
            f'<div class="product-data__item model"><span>Модель:</span> ZL-{n}</div>'
            f'<div id="specifications"><div class="product-info-bottom__chars-row"><span>{word("Колір", "Цвет")}</span><span>{word("білий", "белый")}</span></div></div>')
    top = next((c for c in ZALNEVIA_MENU if c[0] == parts[0]), None)
    slug = parts[1] if top and len(parts) > 1 and parts[1] in top[3] else parts[0]
    if top is None or slug not in ZALNEVIA_ITEMS and not (top[3] and len(parts) == 1):
        return NOT_FOUND
    rest = parts[2:] if slug != parts[0] else parts[1:]
    if top[3] and slug == parts[0]:
        subs = "".join(f'<a href="{root}{top[0]}/{s}">{s}</a>' for s in top[3])
        return html(f'{crumbs(word(top[1], top[2]))}{language}<div class="categories-top">{subs}</div>')
    page = int(rest[0][5:]) if rest and rest[0].startswith("page-") else 1
    items = ZALNEVIA_ITEMS[slug][(page - 1) * ZALNEVIA_PAGE:page * ZALNEVIA_PAGE]
    cards = "".join(f'<a class="product-thumb__name" href="/{"ru/" if ru else ""}product-{n}">{n}</a>' for n in items)
    return html(f'{crumbs(word(top[1], top[2]), slug)}{language}<div class="category-wrap"><div id="content">{cards}</div></div>')


# ---- valtator.in.ua and zenlevel.com.ua: one catalogue engine, modification forms, sitemap, search ----

CATALOG_PRODUCTS = {  # slug -> sku, title (uk, ru), price, in stock
    "klei": ("KL", ("Клей", "Клей"), 320, True),
    "plintus": ("PT", ("Плінтус", "Плинтус"), 150, False),
    "pidkladka": ("PD", ("Підкладка", "Подложка"), 90, True),
}
# the panel has two modification groups: prop -> title (uk, ru), values (id -> text); 6 with 9 is not made
PANEL_MODS = {"1": (("Колір", "Цвет"), {"5": "Дуб", "6": "Ясен"}), "2": (("Розмір", "Размер"), {"8": "120x20", "9": ""})}
PANEL_SIZES = {"8": "120x20", "9": "180x22"}
for c in PANEL_MODS["1"][1]:
    for z in PANEL_MODS["2"][1]:
        if (c, z) != ("6", "9"):
            CATALOG_PRODUCTS[f"panel-{c}-{z}"] = ("PN", ("Панель", "Панель"), 700 + int(c) * 10 + int(z), True)
CATALOG_PAGE = 2
CATALOG_TREES = {
    "valtator.in.ua": {"pidloha": ["pidloha/paneli", "pidloha/aksesuary"],
                       "pidloha/paneli": ["panel-5-8", "klei", "plintus"], "pidloha/aksesuary": ["pidkladka"]},
    "zenlevel.com.ua": {"vinilova-pidloha-afirmax-spc": ["panel-5-8", "klei"], "vinilovyi-laminat/berry-alloc": ["plintus"],
                        "republic-vinil": ["pidkladka"]},
}


def catalog_cards(root, slugs, ru):
    return "".join(f'<div class="catalogCard"><a class="catalogCard-image" href="/{root}{s}/"></a><div class="catalogCard-title">'
                   f'<a href="/{root}{s}/">{CATALOG_PRODUCTS[s][1][ru]}</a></div><div class="catalogCard-view"><a href="/{root}{s}/">→</a></div></div>'
                   for s in slugs)


def catalog_product(host, slug, ru):
    sku, title, price, stock = CATALOG_PRODUCTS[slug]
    root = "ru/" if ru else ""
    word = lambda uk, r: r if ru else uk
    form = ""
    if slug.startswith("panel-"):
        chosen = dict(zip(PANEL_MODS, slug.split("-")[1:]))
        groups = ""
        for prop, (names, values) in PANEL_MODS.items():
            links = "".join(f'<a onclick="return false;" title="{PANEL_SIZES.get(v, text)}" data-value="{v}">{text}</a>' if v == chosen[prop]
                            else f'<a href="#" data-value="{v}" data-tooltip-id="t{v}">{text}</a>' for v, text in values.items())
            groups += f'<div class="modification"><div class="modification__title">{names[ru]}\n</div><input type="hidden" name="{prop}" data-prop="{prop}" value="{chosen[prop]}">{links}</div>'
        form = f'<form data-action="/{root}catalog/load-modification/">{groups}</form>'
    return html(
        f'<div class="breadcrumbs-i"><a itemprop="item" href="/{root}">{word("Головна", "Главная")}</a><a itemprop="item" href="/{root}pidloha/">{word("Підлога", "Пол")}</a>'
        f'<span itemprop="item">{title[ru]}</span></div><h1 class="product-title">{title[ru]}</h1>'
        f'<meta itemprop="sku" content="{sku}"><meta itemprop="price" content="{price}">'
        f'<a class="gallery__thumb-link" data-href="/content/images/{slug}-1.jpg"></a><ul><li class="gallery__item"><a href="/content/images/{slug}-1.jpg"></a></li>'
        f'<li class="gallery__item"><a href="/content/images/{slug}-2.jpg"></a></li></ul><span class="gallery__link" data-href="/content/images/{slug}-3.jpg"></span>'
        + ("" if stock else f'<div class="product-header__availability--out-of-stock">{word("Немає в наявності", "Нет в наличии")}</div>')
        + f'<div class="product-description"><p>{word("Опис", "Описание")}: {title[ru]}</p></div>'
        f'<table><tr class="product-features__row"><th>{word("Країна", "Страна")}</th><td>{word("Україна", "Украина")}</td></tr></table>{form}')


@shop("valtator.in.ua", "zenlevel.com.ua")
def catalog(req):
    ru = int(req.path.startswith("/ru/"))
    rest = req.path[4 if ru else 1:].strip("/")
    root = "ru/" if ru else ""
    tree = CATALOG_TREES[req.host]
    if req.host == "valtator.in.ua" and rest == "content/export/valtator.in.ua/catalog-sitemap.xml":
        return xml('<urlset xmlns="http://www.sitemaps.org/schemas/sitemap/0.9">'
                   + "".join(f"<url><loc>https://valtator.in.ua/{s}/</loc></url>" for s in ["panel-5-8", "klei", "plintus", "pidkladka"]) + "</urlset>")
    if rest == "catalog/search":
        q = req.query.get("q", "").lower()
        return html(catalog_cards(root, [s for s, p in CATALOG_PRODUCTS.items() if q and q in p[1][ru].lower() and s != "panel-5-9"][:2], ru))
    m = re.fullmatch(r"catalog/load-modification/(\w+)", rest)
    if m and req.method == "POST" and m[1] in PANEL_MODS:
        slug = "panel-" + "-".join(req.form.get(prop, "") for prop in PANEL_MODS)
        return js({"response": {"link": f"/{root}{slug}/" if slug in CATALOG_PRODUCTS else None}})
    if rest in CATALOG_PRODUCTS:
        return catalog_product(req.host, rest, ru)
    category, _, filters = rest.partition("/filter/")
    items = tree.get(category)
    if items is None:
        return NOT_FOUND
    if items[0] in tree:
        return html("".join(f'<a class="catalogCard-a" href="/{root}{c}/">{c}</a>' for c in items))
    page = next((f[5:] for f in filters.split(";") if f.startswith("page=")), "1")
    shown = items if page == "all" else items[(int(page) - 1) * CATALOG_PAGE:int(page) * CATALOG_PAGE]
    return html(catalog_cards(root, shown, ru)) if shown else NOT_FOUND


# ---- telrelia.com: product pages under /ru/ with model variants, and their images as PNG ----

TELRELIA = {  # number -> title, price, old price, in stock, variant group
    1: ("Кабель HDMI 1 м", 1299, 1499, True, "hdmi"),
    2: ("Кабель HDMI 2 м", 399, 0, False, "hdmi"),
    3: ("Адаптер USB-C", 199, 0, True, None),
    4: ("Зарядное устройство", 599, 0, True, None),
}


def png(width, height, rgb):
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


@shop("telrelia.com")
def telrelia(req):
    m = re.fullmatch(r"/(?:image|uploads)/(\d+)-(\d+)\.png", req.path)
    if m:
        return 200, "image/png", png(8, 6, (int(m[1]) * 40 % 256, int(m[2]) * 70 % 256, 90))
    m = re.fullmatch(r"/ru/item-(\d+)/", req.path)
    if not m or int(m[1]) not in TELRELIA:
        return NOT_FOUND
    n = int(m[1])
    title, price, old, stock, group = TELRELIA[n]
    models = "".join(f'<li><a href="/ru/item-{k}/">{v[0]}</a></li>' for k, v in TELRELIA.items() if group and v[4] == group)
    slides = "".join(f'<div class="swiper-slide"><img src="/image/{n}-{k}.png"></div>' for k in (1, 2))
    offer = json.dumps({"@type": "Product", "offers": {"price": price, "priceCurrency": "UAH",
                                                       "availability": "https://schema.org/" + ("InStock" if stock else "OutOfStock")}}, separators=(",", ":"))
    return html(
        f'<script type="application/ld+json">{offer}</script><ul class="breadcrumbs__list"><li><a href="/ru/">Главная</a></li>'
        f'<li><a href="/ru/cables/">Кабели</a></li><li><a href="/ru/cables/hdmi/"> </a></li></ul><h1 id="product-info-about">{title}</h1>'
        f'<div class="product-main-img-wrap"><div class="swiper-wrapper">{slides}</div></div>'
        + (f'<div class="product-prices__old">{old:,} <span>грн</span></div>'.replace(",", " ") if old else "")
        + f'<span class="product-model-code">TL{"." if n == 3 else "-"}{n}</span><ul class="product-models-block__variants">{models}</ul>'
        f'<table class="product-features__table"><tr><td>Длина</td><td>{n} м</td></tr><tr><td>Виробник</td><td>Telrelia</td></tr></table>'
        f'<div id="tab-specification"><table><tbody><tr><td>Цвет</td><td>черный</td></tr><tr><td>-</td></tr></tbody></table></div>'
        f'<div id="product-info-description"><p>Описание {n}</p><img src="/uploads/{n}-9.png"></div>'
        f'<div class="desc-products"><img src="/uploads/{n}-9.png"></div>')


# ---- rozetka.com.ua: product pages with their state JSON and characteristics tab, a paged category, a paged seller ----

ROZETKA = {  # id -> slug, title, price, in stock, producer, seller
    1001: ("kabel-hdmi", "Кабель HDMI", "349.00", True, "acme", "rozetka"),
    1002: ("kabel-usb", "Кабель USB", "129.50", False, "other", "rozetka"),
    1003: ("adapter-usb-c", "Адаптер USB-C", "219.90", True, "acme", "acme"),
    1004: ("hub-usb", "Хаб USB", "899.00", True, "other", "acme"),
    1005: ("zaryadka", "Зарядний пристрій", "499.00", True, "acme", "acme"),
}
ROZETKA_PAGE = 2


def rozetka_listing(items, page):
    pages = (len(items) + ROZETKA_PAGE - 1) // ROZETKA_PAGE
    tiles = "".join(f'<h2 class="goods-tile__heading"><a href="https://rozetka.com.ua/ua/{ROZETKA[i][0]}/p{i}/">{ROZETKA[i][1]}</a></h2>'
                    for i in items[(page - 1) * ROZETKA_PAGE:page * ROZETKA_PAGE])
    pager = "".join(f'<a class="pagination__link" href="#">{p}</a>' for p in range(1, pages + 1))
    return html(tiles + pager) if tiles else NOT_FOUND


@shop("rozetka.com.ua")
def rozetka(req):
    path = re.sub("/+", "/", req.path)
    m = re.fullmatch(r"/ua/[\w-]+/p(\d+)(?:/(characteristics/)?)?", path)
    if m and int(m[1]) in ROZETKA:
        n = int(m[1])
        slug, title, price, stock, producer, seller = ROZETKA[n]
        if m[2]:
            return html('<main class="product-tabs__content"><section><div class="item"><dt>Довжина</dt><dd>1.5 м</dd></div>'
                        f'<div class="item"><dt>Роз\u2019єми</dt><dd><ul class="sub-list"><li>USB-A</li><li>USB-C</li></ul></dd></div>'
                        f'<div class="item"><dt>Виробник</dt><dd>{producer}</dd></div></section></main>')
        state = {f"G.https://rozetka.com.ua/api/product/get-main?goodsId={n}": {"body": {"data": {"id": n, "images": [
            {"original": {"url": f"https://content.rozetka.com.ua/goods/images/original/{n}-{k}.jpg"}} for k in (1, 2)] + [{"preview": {}}]}}},
            "G.https://rozetka.com.ua/api/other": {"body": {"note": "<b> & 'x'"}}}
        escaped = json.dumps(state, ensure_ascii=False).replace("&", "&a;").replace('"', "&q;").replace("'", "&s;").replace("<", "&l;").replace(">", "&g;")
        tab = "" if n == 1005 else f'<a href="https://rozetka.com.ua/ua/{slug}/p{n}/characteristics/">Характеристики</a>'
        return html(
            f'<ul><li class="breadcrumbs__item"><a href="/"><span>Головна</span></a></li><li class="breadcrumbs__item"><a href="/ua/computers/"><span>Комп\u2019ютери</span></a></li></ul>'
            f'<div class="product-about__right-inner"><h1>{title}</h1></div><div class="rating"><span>Код: {n}</span></div>'
            f'<div class="product-price__item"><p class="status-label--{"green" if stock else "gray"}">{"Є в наявності" if stock else "Немає"}</p></div>'
            f'<div class="product-about__description-content"><p>Опис {title}</p></div>{tab}'
            f'<script type="application/ld+json">{{"@type":"Product","offers":{{"price":"{price}","priceCurrency":"UAH"}}}}</script>'
            f'<script id="rz-client-state" type="application/json">{escaped}</script>')
    m = re.fullmatch(r"/ua/kabeli/c80004/(?:page=(\d+)[;/]?)?((?:producer=\w+)?)/?", path)
    if m:
        producer = m[2][len("producer="):]
        return rozetka_listing([i for i, v in ROZETKA.items() if i < 1004 and (not producer or v[4] == producer)], int(m[1] or 1))
    m = re.fullmatch(r"/ua/seller/(\w+)(?:/page=(\d+))?/?", path)
    if m:
        return rozetka_listing([i for i, v in ROZETKA.items() if v[5] == m[1]], int(m[2] or 1))
    return NOT_FOUND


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
