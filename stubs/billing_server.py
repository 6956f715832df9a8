#!/usr/bin/env python3
"""Local stand-in for the billing server at http://billing.example/igb/api/.

This is a plain stand-in for the billing server that the game's BillingController
talks to. It answers the three requests BillingController sends (userinfo, item
query, pay) in the shapes the game parses, and it ALWAYS answers unpaid.
It is NOT the real billing service: it takes no money and cannot grant a purchase.
No setting or request makes it answer paid.

Start:  python3 stubs/billing_server.py [PORT]      (default 8765, binds 127.0.0.1 only)
Point the game's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
It accepts proxy-style absolute URLs ("GET http://billing.example/igb/api/?..")
and plain paths ("GET /igb/api/?..").
"""
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

OPERATOR_ID = "LOCAL"
ITEM_NAME = "挑戰模式"
UNPAID_REASON = "測試伺服器不收款"  # must not contain ','; the game splits the pay answer on ','
PATHS = ("/igb/api/", "/igb/api/index.php")
state = {"users": 0, "items": 0, "pays": 0}  # in-memory only, lost on restart


def userinfo(q):
    # fetchUserInfo: split on ';', field [2] is "<x>=<opId>,<userId>". Each userinfo
    # request (the game sends one per run) gets a new user id. ASCII only (read in
    # the platform default encoding).
    state["users"] += 1
    return "0;OK;opid=%s,u%04d" % (OPERATOR_ID, state["users"])


def item_query(q):
    # fetchItemInfo: smbody = <smsNumber><smsBodyPrefix><3-digit itemCode>, e.g.
    # "1999123JM90001" from the shipped rate "sms://1999123,JM90" and item 001.
    m = re.fullmatch(r"(\d+)(\D\w*?(\d+))(\d{3})", q.get("smbody", [""])[0])
    if not m:
        return "-1"
    number, prefix, price, code = m.groups()
    state["items"] += 1
    body = prefix + code  # purchase() drops the last 3 chars to get the prefix back
    sms = "sms=1,%s,%s,%s,%s" % (price, ITEM_NAME, number, body)
    mobile = "mobile=2,%s,%s,%s,%s,T%04d" % (price, ITEM_NAME, number, body, state["items"])
    return "0;2;%s;%s" % (sms, mobile)


def pay(q):
    # runGprsPay: split on ',', payResult[2].substring(4) == "0" means NOT paid and
    # payResult[3] is shown as the reason. This stand-in always answers ret=0.
    state["pays"] += 1
    user = q.get("inf", [","])[0].partition(",")[2] or "-"
    return "n=%d,%s,ret=0,%s" % (state["pays"], user, UNPAID_REASON)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        print("%s %s" % (self.client_address[0], self.requestline), flush=True)
        url = urlsplit(self.path)
        q = parse_qs(url.query, encoding="utf-8")
        ac, do = q.get("ac", [""])[0], q.get("do", [""])[0]
        answer = None
        if url.netloc in ("", "billing.example") and url.path in PATHS:
            if ac == "userinfo":
                answer = userinfo(q)
            elif ac == "smbody" and do == "query":
                answer = item_query(q)
            elif ac == "pay" and do == "igb":
                answer = pay(q)
        code = 200 if answer is not None else 404
        data = (answer if answer is not None else "not found").encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print("  -> %d %s" % (code, data.decode("utf-8")), flush=True)

    def log_message(self, fmt, *args):
        pass  # request lines are printed to stdout in do_GET


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("billing stand-in (always unpaid) on 127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
