#!/usr/bin/env python3
"""Stand-in for the usage-statistics service the app reports to (it can't be had); the app reaches it over
HTTPS through its proxy setting, with tls_front.py --proxy in front (see there):

- GET /storage/fus/config/{product}/lion-v3-assistant.xml: the statistics config, one <service> element whose
  url is where reports go, percent-traffic the share of devices that send (--percent) and white-list-service
  the folder of allowed lists, to which the app appends "{product}.json"; the URLs are on the host the
  request was sent to (its Host header), over https;
- GET /storage/fus/config/groups/{product}.json: the allowed list (--whitelist, default the app's own
  src/main/resources/fus-whitelist.json);
- POST /fus/v5/send/{product}: a report as the app builds it ({"product", "device", "recorder", "internal"?,
  "records": [{"events": [event log entries]}]}). A report that is not of that form, or of another product,
  gets 400; otherwise each event is taken (200) when the allowed list names its group and event id
  (or it is a group's "baseline"), and the answer counts those taken and those left out.

Each request is printed as "METHOD PATH STATUS"; a report also as "report PRODUCT device=ID records=N events=N"
and one line "event GROUP EVENT-ID DATA" per event taken ("left out GROUP EVENT-ID DATA" otherwise).
Listens on 127.0.0.1 only. Usage:
  python3 statistics.py [--port N] [--percent P] [--whitelist FILE]
Port 0 (the default, or env STATISTICS_PORT) picks a free port; the first line printed is the base URL.
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ASSISTANT = re.compile(r"/storage/fus/config/([A-Za-z0-9]+)/lion-v3-assistant\.xml")
WHITELIST = re.compile(r"/storage/fus/config/groups/([A-Za-z0-9]+)\.json")
SEND = re.compile(r"/fus/v5/send/([A-Za-z0-9]+)")


def report_problem(report, product):
    """What makes [report] not a report of [product] as the app builds it, or None."""
    if not isinstance(report, dict) or report.get("product") != product:
        return f"not a report of product {product}"
    if not isinstance(report.get("device"), str) or not report["device"] or not isinstance(report.get("recorder"), str):
        return "no device id or recorder"
    if not isinstance(report.get("records"), list) or not report["records"]:
        return "no records"
    for record in report["records"]:
        events = record.get("events") if isinstance(record, dict) else None
        if not isinstance(events, list) or not events:
            return "a record without events"
        for e in events:
            if not (isinstance(e, dict) and all(isinstance(e.get(k), str) for k in ("recorder_version", "session", "build", "bucket"))
                    and isinstance(e.get("time"), int) and isinstance(e.get("group"), dict) and isinstance(e.get("event"), dict)
                    and isinstance(e["group"].get("id"), str) and isinstance(e["group"].get("version"), str)
                    and isinstance(e["event"].get("id"), str) and isinstance(e["event"].get("data", {}), dict)):
                return f"an event not in the event log's form: {json.dumps(e)[:200]}"
    return None


class Handler(BaseHTTPRequestHandler):
    server_version = "statistics-stand-in"

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body, content_type="application/json"):
        body = (json.dumps(body) if isinstance(body, dict) else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        print(f"{self.command} {self.path} {status}", flush=True)

    def do_GET(self):
        base = "https://" + self.headers.get("Host", "127.0.0.1")
        if m := ASSISTANT.fullmatch(self.path):
            self.reply(200, f'<?xml version="1.0" encoding="UTF-8"?>\n<fus-assistant product="{m[1]}">\n'
                            f'  <service url="{base}/fus/v5/send/{m[1]}" percent-traffic="{self.server.percent}"'
                            f' white-list-service="{base}/storage/fus/config/groups/"/>\n</fus-assistant>\n', "application/xml")
        elif WHITELIST.fullmatch(self.path):
            self.reply(200, self.server.whitelist_text)
        else:
            self.reply(404, {"error": f"no {self.path} here"})

    def do_POST(self):
        m = SEND.fullmatch(self.path)
        if not m:
            return self.reply(404, {"error": f"no {self.path} here"})
        try:
            report = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))))
        except ValueError:
            report = None
        problem = report_problem(report, m[1])
        if problem:
            return self.reply(400, {"error": problem})
        allowed = {g["id"]: set(g.get("events", [])) | {"baseline"} for g in self.server.whitelist["groups"]}
        events = [e for r in report["records"] for e in r["events"]]
        taken = [e["event"]["id"] in allowed.get(e["group"]["id"], ()) for e in events]
        self.reply(200, {"accepted": sum(taken), "rejected": len(events) - sum(taken)})
        lines = [f"report {report['product']} device={report['device']} records={len(report['records'])} events={len(events)}"]
        lines += [f"{'event' if ok else 'left out'} {e['group']['id']} {e['event']['id']} {json.dumps(e['event'].get('data', {}))}"
                  for e, ok in zip(events, taken)]
        print("\n".join(lines), flush=True)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Usage-statistics service stand-in")
    parser.add_argument("--port", type=int, default=int(os.environ.get("STATISTICS_PORT", "0")))
    parser.add_argument("--percent", type=int, default=100, help="percent-traffic: share of devices that send")
    parser.add_argument("--whitelist", default=os.path.join(here, "..", "..", "src", "main", "resources", "fus-whitelist.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.percent = args.percent
    with open(args.whitelist, encoding="utf-8") as f:
        server.whitelist_text = f.read()
    server.whitelist = json.loads(server.whitelist_text)
    print(f"http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
