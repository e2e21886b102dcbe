#!/usr/bin/env python3
"""Stand-in for the app's remote file server (a small working replacement, not the real service).

Serves the folder tree under files/ on 127.0.0.1, port 80 over http and port 443 over https
(key.pem, cert.pem; truststore.p12 lets the JVM trust it). The app's host names reach it through
the hosts file beside this script. Every answer is computed from the files and from plain metadata
beside them: NAME.meta for a file, .meta inside a folder, `key=value` lines (description, board,
developer, rom, version, platform, gapps, incremental, previous_version, manual, install_command).
A request's path up to its first '&' selects; the rest are key=value parameters."""
import hashlib
import json
import os
import re
import ssl
import threading
import time
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, unquote_plus

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.join(HERE, "files")
STRINGS = os.path.join(HERE, "..", "..", "src", "main", "res", "values", "strings.xml")
CHUNK, PAUSE = 8192, 0.05  # files go out at a busy mirror's pace: 8 KiB every 50 ms


def read(path, default=""):
    if not os.path.isfile(path):
        return default
    with open(path, encoding="utf-8") as f:
        return f.read()


def local(url_path):
    return os.path.join(ROOT, url_path.strip("/"))


def meta(url_path):
    fs = local(url_path)
    text = read(os.path.join(fs, ".meta") if os.path.isdir(fs) else fs + ".meta")
    return dict(line.split("=", 1) for line in text.splitlines() if "=" in line)


def shown(name):
    return not name.startswith(".") and not name.endswith(".meta")


def children(url_path):
    names = sorted(n for n in os.listdir(local(url_path)) if shown(n))
    return [url_path.rstrip("/") + "/" + n for n in names]


def files_under(url_path):
    for child in children(url_path):
        if os.path.isdir(local(child)):
            yield from files_under(child)
        else:
            yield child


def version(url_path):
    """A file's version as numbers, from its metadata or else its name: [1, 10] > [1, 9]."""
    return [int(n) for n in re.findall(r"\d+", meta(url_path).get("version") or url_path.rsplit("/", 1)[-1])]


def newest(candidates, above):
    newer = [p for p in candidates if version(p) > [int(n) for n in re.findall(r"\d+", above or "")]]
    return max(newer, key=version) if newer else None


_md5 = {}


def md5(url_path):
    fs = local(url_path)
    key = (fs, os.path.getmtime(fs))
    if key not in _md5:
        with open(fs, "rb") as f:
            _md5[key] = hashlib.md5(f.read()).hexdigest()
    return _md5[key]


def file_info(url_path):
    return {"filename": url_path.rsplit("/", 1)[-1], "path": url_path, "md5": md5(url_path),
            "description": meta(url_path).get("description", "")}


def listing(path, board, host):
    if not os.path.isdir(local(path)):
        return None
    found = []
    for child in children(path):
        if os.path.isdir(local(child)):
            if board is None or any(meta(f).get("board") == board for f in files_under(child)):
                found.append({"folder": child})
        elif board is None or meta(child).get("board") == board:
            entry = file_info(child)
            gapps = meta(child).get("gapps")
            if gapps:
                entry.update(gapps_link="http://" + host + gapps, gapps_md5=md5(gapps))
            found.append(entry)
    return {"list": found}


def rom_update(q):
    best = newest([p for p in files_under("/devs") if (meta(p).get("developer"), meta(p).get("board"), meta(p).get("rom"))
                   == (q.get("ro_developerid"), q.get("ro_board"), q.get("ro_rom"))], q.get("ro_version"))
    if best is None:
        return False
    m = meta(best)
    info = dict(file_info(best), gapps_package=int("gapps" in m), incremental_file=int("incremental" in m))
    update = {"update_info": info}
    if "gapps" in m:
        update["gapps_package"] = {"path": m["gapps"], "md5": md5(m["gapps"])}
    if "incremental" in m:
        incremental = "/incremental/" + m["incremental"]
        update["incremental_package"] = {"filename": m["incremental"], "md5": md5(incremental),
                                         "previous_ro_version": meta(incremental).get("previous_version", "")}
    return update


def recovery(board):
    folder = "/devs/OpenRecovery/" + board
    best = newest(list(files_under(folder)), "") if os.path.isdir(local(folder)) else None
    if best is None:
        return False
    no_manual_install = ET.parse(STRINGS).find("string[@name='no_recovery_description_msg']").text
    return dict(file_info(best), description=meta(best).get("manual", no_manual_install))


def json2(q, host):
    action = q.get("action")
    if action is None:
        return listing(q.get("path", ""), q.get("ro_board"), host)
    if action == "search":
        return {"search_result": [file_info(p) for p in files_under("") if q.get("query", "") in p.rsplit("/", 1)[-1]]}
    if action == "info":
        return file_info(q["path"]) if os.path.isfile(local(q.get("path", ""))) else None
    if action == "update":
        return rom_update(q)
    if action == "gapps_update":
        best = newest([p for p in files_under("/gapps") if meta(p).get("platform") == q.get("gapps_platform")],
                      q.get("gapps_addon_version"))
        return file_info(best) if best else False
    if action == "recovery":
        return recovery(q.get("ro_board", ""))
    if action == "get_install_command":
        return meta("/devs/OpenRecovery/" + q.get("ro_board", "")).get("install_command", "")
    return None


def salt(q):
    """Sign-in stand-in: a 32-hex-digit token for an account in the accounts file, else a shorter answer."""
    account = q.get("username", "") + ":" + q.get("password", "")
    if account in read(os.path.join(HERE, "accounts")).splitlines():
        return hashlib.md5(account.encode()).hexdigest()
    return "invalid"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        selector, _, rest = self.path.partition("&")
        selector = unquote(selector)
        q = dict((kv + "=").split("=")[:2] for kv in rest.split("&") if kv)
        q = {k: unquote_plus(v) for k, v in q.items()}
        if selector.rstrip("/") == "/json2":
            answer = json2(q, self.headers.get("Host", "goo.im"))
        elif selector == "/message":
            answer = read(os.path.join(HERE, "message.txt"))
        elif selector == "/app_recovery_msg":
            answer = read(os.path.join(HERE, "recovery_msg.html"))
        elif selector == "/salt":
            answer = salt(q)
        else:
            return self.send_file(selector)
        if answer is None:
            return self.send_error(404)
        body = (answer if isinstance(answer, str) else json.dumps(answer)).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, url_path):
        fs = local(url_path)
        if not os.path.isfile(fs) or not shown(os.path.basename(fs)):
            return self.send_error(404)
        size = os.path.getsize(fs)
        start = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", ""))
        start = int(start.group(1)) if start else 0
        if start and start >= size:
            return self.send_error(416)
        self.send_response(206 if start else 200)
        if start:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, size - 1, size))
        self.send_header("Content-Length", str(size - start))
        self.end_headers()
        with open(fs, "rb") as f:
            f.seek(start)
            chunk = f.read(CHUNK)
            try:
                while chunk:
                    self.wfile.write(chunk)
                    chunk = f.read(CHUNK)
                    if chunk:
                        time.sleep(PAUSE)
            except ConnectionError:
                pass  # the client stopped the download

    def log_message(self, *args):
        pass


def main():
    http = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    https.socket = context.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    http.serve_forever()


if __name__ == "__main__":
    main()
