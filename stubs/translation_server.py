#!/usr/bin/env python3
"""Stand-in for the translation server at BuildConfig.RAGS_URL, which can't be had here.

Serves POST /translation over HTTPS with the form fields "lang" and "key" (a JSON array of
texts) and answers a JSON array with each text in "lang", in the same order. A text or a
language that the table lacks comes back unchanged; a "key" that is no JSON array of strings
gets a 400.

    python3 stubs/translation_server.py CERT.pem KEY.pem [HOST] [PORT]   (default 127.0.0.1 443)
"""
import json
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

TABLE = {
    "Select a document": {
        "de": "Dokument auswählen", "es": "Selecciona un documento", "pt": "Selecione um documento",
        "zh-hans": "选择文件", "fi": "Valitse asiakirja", "nb": "Velg et dokument", "ja": "書類を選択",
    },
    "No internet connection.": {
        "de": "Keine Internetverbindung.", "es": "Sin conexión a Internet.", "pt": "Sem ligação à Internet.",
        "zh-hans": "没有网络连接。", "fi": "Ei internetyhteyttä.", "nb": "Ingen internettforbindelse.",
        "ja": "インターネットに接続されていません。",
    },
    "Retry": {
        "de": "Erneut versuchen", "es": "Reintentar", "pt": "Tentar novamente",
        "zh-hans": "重试", "fi": "Yritä uudelleen", "nb": "Prøv igjen", "ja": "再試行",
    },
}


def translate(lang, texts):
    return [TABLE.get(text, {}).get(lang, text) for text in texts]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/translation":
            return self.answer(404, {"error": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = parse_qs(body)
        try:
            texts = json.loads(form.get("key", [""])[0])
        except ValueError:
            texts = None
        if not isinstance(texts, list) or not all(isinstance(t, str) for t in texts):
            return self.answer(400, {"error": "key must be a JSON array of strings"})
        self.answer(200, translate(form.get("lang", ["en"])[0], texts))

    def answer(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    cert, key = sys.argv[1], sys.argv[2]
    host = sys.argv[3] if len(sys.argv) > 3 else "127.0.0.1"
    port = int(sys.argv[4]) if len(sys.argv) > 4 else 443
    server = ThreadingHTTPServer((host, port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("translation stand-in on https://%s:%d" % (host, port), flush=True)
    server.serve_forever()
