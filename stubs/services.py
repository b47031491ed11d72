#!/usr/bin/env python3
"""Stand-in for the remote services the project talks to, on one local port (this is not the real
service): the remote grid hub (a plain W3C WebDriver endpoint under /wd/hub: sessions, url,
screenshot, scripts run in Node.js, and finding and clicking the elements of the page a session opened), the
accessibility service (/api/test_runs), the TurboScale API (/automate-turboscale/v1) and the
test-reporting service (/api/v1). Everything it receives is kept, and GET /stub/received answers it as JSON.

Usage: services.py [--port N] [--user NAME --key KEY] [--grids grids.json]
It prints "port N" once it listens. grids.json maps a grid name to its details.
"""
import argparse
import base64
import json
import re
import struct
import subprocess
import sys
import threading
import urllib.parse
import urllib.request
import uuid
import zlib
from html.parser import HTMLParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARGS = None
LOCK = threading.Lock()
RECEIVED = {"sessions": {}, "accessibility": [], "builds": [], "events": []}
TOKENS = set()
ELEMENT = "element-6066-11e4-a52e-4f735466cecf"
SCRIPT_TIMEOUT_MS = 30000  # W3C's default script timeout

# A script's run in Node.js: a function of its arguments (an asynchronous one also of the callback
# that ends it) on a window whose accessibility scanner answers the scanner's events, as the grid's
# browser does; a script that neither returns nor calls back in time is a "script timeout".
RUNNER = r"""
const input = JSON.parse(require('fs').readFileSync(0, 'utf8'));
const finish = (answer) => { process.stdout.write(JSON.stringify(answer)); process.exit(0); };
const answer = (value) => finish({value: value === undefined ? null : value});
const fail = (error) => finish({error: 'javascript error', message: String(error)});
globalThis.CustomEvent = globalThis.CustomEvent || class extends Event {
  constructor(name, init) { super(name); this.detail = init && init.detail; }
};
globalThis.window = new EventTarget();
const reply = (name, detail) => setTimeout(() => window.dispatchEvent(new CustomEvent(name, {detail})));
window.addEventListener('A11Y_FORCE_START', () => reply('A11Y_TAP_STARTED'));
window.addEventListener('A11Y_TEST_END', (e) => e.detail && e.detail.saveResults && reply('A11Y_TAP_TRANSPORTER', {saved: true}));
window.addEventListener('A11Y_TAP_GET_RESULTS', () => reply('A11Y_RESULTS_RESPONSE', {data: input.issues}));
window.addEventListener('A11Y_TAP_GET_RESULTS_SUMMARY', () => reply('A11Y_RESULTS_SUMMARY_RESPONSE', {summary: input.summary}));
setTimeout(() => finish({error: 'script timeout', message: 'no answer in ' + input.timeout + ' ms'}), input.timeout);
try {
  const script = new Function(input.script);
  if (input.async) script.apply(window, input.args.concat([answer]));
  else Promise.resolve(script.apply(window, input.args)).then(answer, fail);
} catch (e) {
  fail(e);
}
"""


def png():
    """A 1x1 white PNG, as a grid's screenshot."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"\x00\xff\xff\xff")) + chunk(b"IEND", b""))


def page(url):
    """The HTML of the page at url, "" when it can't be read."""
    try:
        return urllib.request.urlopen(url, timeout=10).read().decode("utf-8", "replace")
    except Exception:
        return ""


def page_images_without_alt(url):
    """The <img> tags of the page at url that have no alt text."""
    return [tag for tag in re.findall(r"<img\b[^>]*>", page(url), re.I)
            if not re.search(r"\balt\s*=\s*(\"[^\"]+\"|'[^']+'|[^\s>\"']+)", tag, re.I)]


class Elements(HTMLParser):
    """The elements of a page, each as its tag and attributes."""
    def __init__(self, html):
        super().__init__()
        self.found = []
        self.feed(html)

    def handle_starttag(self, tag, attrs):
        self.found.append({"tag": tag, "attrs": {name: value or "" for name, value in attrs}})


def matches(element, selector):
    """Whether the element matches a CSS selector of one compound part: tag, #id, .class, [attr] and [attr=value]."""
    rest = selector.strip()
    tag = re.match(r"\*|[a-zA-Z][\w-]*", rest)
    if tag:
        if tag.group() not in ("*", element["tag"]):
            return False
        rest = rest[tag.end():]
    attrs = element["attrs"]
    while rest:
        part = re.match(r"#([\w-]+)|\.([\w-]+)|\[([\w-]+)(?:=(?:\"([^\"]*)\"|'([^']*)'|([\w-]+)))?\]", rest)
        if part is None:
            return False
        ident, cls, name = part.group(1), part.group(2), part.group(3)
        value = next((v for v in part.group(4, 5, 6) if v is not None), None)
        if ident is not None and attrs.get("id") != ident:
            return False
        if cls is not None and cls not in attrs.get("class", "").split():
            return False
        if name is not None and (name not in attrs or value is not None and attrs[name] != value):
            return False
        rest = rest[part.end():]
    return True


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, status, error, message):
        """A W3C WebDriver error."""
        self.answer(status, {"value": {"error": error, "message": message, "stacktrace": ""}})

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw) if raw else {}
        except ValueError:
            return raw.decode("utf-8", "replace")

    def basic_ok(self):
        expected = "Basic " + base64.b64encode(("%s:%s" % (ARGS.user, ARGS.key)).encode()).decode()
        return self.headers.get("Authorization") == expected

    def bearer_ok(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("Bearer ") and auth[7:] in TOKENS

    def do_GET(self):
        self.route("GET", None)

    def do_POST(self):
        self.route("POST", self.body())

    def do_PUT(self):
        self.route("PUT", self.body())

    def do_DELETE(self):
        self.route("DELETE", None)

    def route(self, method, body):
        path = self.path.split("?")[0]
        with LOCK:
            if path == "/stub/received":
                return self.answer(200, RECEIVED)
            if path.startswith("/wd/hub/session"):
                return self.hub(method, path[len("/wd/hub/session"):].strip("/").split("/"), body)
            if path == "/api/test_runs" and method == "POST":
                return self.create_run(body)
            if path == "/api/test_runs/stop" and method == "PUT":
                if not self.bearer_ok():
                    return self.answer(401, {"success": False, "message": "Invalid token"})
                RECEIVED["accessibility"].append({"stop": body})
                return self.answer(200, {"success": True})
            if path.startswith("/automate-turboscale/v1/"):
                return self.turboscale(path[len("/automate-turboscale/v1/"):])
            if path == "/api/v1/builds" and method == "POST":
                if not self.basic_ok():
                    return self.answer(401, {"message": "Invalid credentials"})
                build = {"jwt": "jwt-" + uuid.uuid4().hex, "build_hashed_id": uuid.uuid4().hex[:12]}
                TOKENS.add(build["jwt"])
                RECEIVED["builds"].append(body)
                return self.answer(200, build)
            if path.startswith("/api/v1/") and method == "POST":
                if not self.bearer_ok():
                    return self.answer(401, {"message": "Invalid token"})
                RECEIVED["events"].append({"path": path, "body": body})
                return self.answer(200, {"success": True})
        self.answer(404, {"message": "unknown path " + path})

    def create_run(self, body):
        if not self.basic_ok():
            return self.answer(401, {"success": False, "message": "Invalid credentials"})
        run = {"id": len(RECEIVED["accessibility"]) + 1, "accessibilityToken": "a11y-" + uuid.uuid4().hex,
               "scannerVersion": "1.0.0"}
        TOKENS.add(run["accessibilityToken"])
        RECEIVED["accessibility"].append({"create": body})
        self.answer(200, {"success": True, "data": run})

    def turboscale(self, rest):
        if not self.basic_ok():
            return self.answer(401, {"message": "Invalid credentials"})
        if rest == "builds.json":
            builds = {}
            for session in RECEIVED["sessions"].values():
                caps = session["capabilities"]
                name = (caps.get("bstack:options") or {}).get("buildName") or "Untitled"
                builds.setdefault(name, {"name": name, "hashed_id": uuid.uuid5(uuid.NAMESPACE_URL, name).hex[:12]})
            return self.answer(200, {"builds": list(builds.values())})
        grids = json.load(open(ARGS.grids)) if ARGS.grids else {}
        name = rest[len("grids/"):]
        if rest.startswith("grids/") and name in grids:
            return self.answer(200, grids[name])
        self.answer(404, {"message": "Grid not found"})

    def hub(self, method, parts, body):
        if parts == [""] and method == "POST":
            caps = dict(body.get("capabilities", {}).get("alwaysMatch", {}))
            caps.update((body.get("capabilities", {}).get("firstMatch") or [{}])[0])
            session_id = uuid.uuid4().hex
            RECEIVED["sessions"][session_id] = {"capabilities": caps, "url": "about:blank", "scripts": [],
                                                "executor": [], "elements": {}, "open": True}
            return self.answer(200, {"value": {"sessionId": session_id, "capabilities": caps}})
        session = RECEIVED["sessions"].get(parts[0])
        if session is None:
            return self.fail(404, "invalid session id", parts[0])
        command = "/".join(parts[1:])
        if method == "DELETE" and command == "":
            session["open"] = False
            return self.answer(200, {"value": None})
        if command == "url":
            if method == "POST":
                session["url"] = body["url"]
                return self.answer(200, {"value": None})
            return self.answer(200, {"value": session["url"]})
        if command == "screenshot":
            return self.answer(200, {"value": base64.b64encode(png()).decode()})
        if command in ("element", "elements") and method == "POST":
            return self.find(session, command == "elements", body)
        if command.startswith("element/") and command.endswith("/click") and method == "POST":
            element = session["elements"].get(parts[2])
            if element is None:
                return self.fail(404, "no such element", parts[2])
            if element["attrs"].get("href"):
                session["url"] = urllib.parse.urljoin(session["url"], element["attrs"]["href"])
            return self.answer(200, {"value": None})
        if command in ("execute/sync", "execute/async"):
            return self.execute(session, body.get("script", ""), body.get("args", []), command == "execute/async")
        self.fail(404, "unknown command", command)

    def find(self, session, many, body):
        """Finds elements of the page the session opened by CSS selector (By.id and By.cssSelector send one)."""
        if body.get("using") != "css selector":
            return self.fail(400, "invalid argument", body.get("using"))
        found = []
        for element in Elements(page(session["url"])).found:
            if matches(element, body.get("value", "")):
                element_id = uuid.uuid4().hex
                session["elements"][element_id] = element
                found.append({ELEMENT: element_id})
        if many:
            return self.answer(200, {"value": found})
        if not found:
            return self.fail(404, "no such element", body.get("value"))
        self.answer(200, {"value": found[0]})

    def execute(self, session, script, args, asynchronous):
        """Runs a script on the session's page (see RUNNER); a failed one is kept with its error."""
        call = {"script": script, "args": args}
        session["scripts"].append(call)
        if script.startswith("browserstack_executor:"):
            session["executor"].append(json.loads(script[len("browserstack_executor:"):]))
            return self.answer(200, {"value": None})
        url = session["url"]
        LOCK.release()  # the page is read and the script run outside the lock, as sessions run side by side
        try:
            tags = page_images_without_alt(url)
            run = {"script": script, "args": args, "async": asynchronous, "timeout": SCRIPT_TIMEOUT_MS,
                   "issues": [{"id": "image-alt", "impact": "critical", "description": "Images must have alternate text",
                               "nodes": [{"html": tag}]} for tag in tags],
                   "summary": {"issueCount": len(tags), "byImpact": {"critical": len(tags)}}}
            done = subprocess.run(["node", "-e", RUNNER], input=json.dumps(run), capture_output=True, text=True)
        finally:
            LOCK.acquire()
        result = json.loads(done.stdout) if done.stdout else {"error": "javascript error", "message": done.stderr}
        if "error" in result:
            call["error"] = result["error"]
            return self.fail(500, result["error"], result["message"])
        self.answer(200, {"value": result["value"]})


def main():
    global ARGS
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--user", default="user")
    parser.add_argument("--key", default="key")
    parser.add_argument("--grids")
    ARGS = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
