"""Helper of util.PythonPipe: reads one URL a line, answers one JSON line, {"body": html} or {"error": text}.

Uses the standard library alone; proxies and certificates come from the usual environment settings.
"""
import json
import sys
import urllib.request

HEADERS = {"User-Agent": "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                         "Chrome/125.0.0.0 Safari/537.36"}

for line in sys.stdin:
    url = line.strip()
    try:
        with urllib.request.urlopen(urllib.request.Request(url, headers=HEADERS), timeout=60) as answer:
            charset = answer.headers.get_content_charset() or "utf-8"
            reply = {"body": answer.read().decode(charset, "replace")}
    except Exception as e:
        reply = {"error": str(e)}
    sys.stdout.write(json.dumps(reply) + "\n")
    sys.stdout.flush()
