#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had: a small working replacement written from what the
app sends (form POSTs through HttpUtil) and reads (MessageT: status, message, data list).

Serves every host name the app calls by path alone, http on port 80 and https on 443.
Accounts, sessions, codes, favourites, avatars, history and what each device was sent live in memory; the rest
comes from data.json beside it.
A device is known by its eds_identifier cookie, set on its first request: api/index/newsList sends it only
the news of a type newer than what it was already sent.
Stub-only calls, standing in for a phone and the site's admin:
  GET /stub/sms?mobile=M          the last code "sent by SMS" to M
  POST /stub/publish version_id=N publishes version N of the app
  POST /stub/news post_title=T&post_term=N publishes a news item of type N, dated now
  GET /stub/feedback              the feedback received
  POST /stub/outage on=1|0        while on, every api/ call is answered with an error page
Usage: backend.py CERT.pem KEY.pem
"""
import base64, html, json, os, random, re, ssl, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
APP, TYPES, NEWS, BANNERS = DATA["app"], DATA["types"], DATA["news"], DATA["banners"]
IMAGES = {n[k] for n in NEWS + BANNERS for k in ("imgUrl1", "imgUrl2", "imgUrl3") if k in n}

lock = threading.Lock()
accounts = [dict(a) for a in DATA["accounts"]]  # id, mobile, password, user_nicename; third-party: type, openId
sessions = {}    # PHPSESSID -> ticket
tickets = {}     # ticket -> account
sms = {}         # mobile -> last code sent
favourites = {}  # account id -> [news id]
avatars = {}     # account id -> (content type, bytes)
history = {}     # account id -> [news id], the detail pages loaded with its ticket, oldest first
sent = {}        # (eds_identifier, term) -> sort_date of the newest news sent to that device
feedback = []
outage = set()   # holds True while the stub's admin has the API down


def png(rgb):
    """A small solid image."""
    raw = b"".join(b"\0" + bytes(rgb) * 32 for _ in range(32))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def answer(status, message, data=None):
    return {"status": status, "message": message, "data": data or []}


def public(account):
    return {k: account[k] for k in ("id", "user_nicename", "mobile", "ticket")}


def by_mobile(mobile):
    return next((a for a in accounts if a.get("mobile") == mobile and mobile), None)


def log_in(account, fields):
    """A new session and ticket for the account: mobile tickets have five fields, third-party ones four."""
    sid = "%032x" % random.getrandbits(128)
    ticket = "|".join(str(f) for f in fields + [random.getrandbits(32)])
    account["ticket"] = ticket
    sessions[sid], tickets[ticket] = ticket, account
    return sid


def check_code(mobile, code):
    return bool(code) and sms.get(mobile) == code


def api(path, form, cookie):
    """Returns (answer, Set-Cookie or None)."""
    get = lambda k: form.get(k, "").strip()
    mobile, user = get("mobile"), tickets.get(get("ticket"))
    if path == "/api/app/info":
        return answer(True, "", [APP]), None
    if path == "/api/index/TypeList":
        return answer(True, "", sorted(TYPES, key=lambda t: t["listorder"])), None
    if path in ("/api/index/slide", "/api/index/newsList"):
        term = int(get("term") or 0)
        if path.endswith("slide"):
            name = next((t["name"] for t in TYPES if t["term_id"] == term), None)
            return answer(True, "", [b for b in BANNERS if term == 0 or b["term"] == name][:4]), None
        device = (cookie.get("eds_identifier"), term)
        items = [n for n in NEWS if (term == 0 or n["post_term"] == term) and n["sort_date"] > sent.get(device, 0)]
        if not items:
            return answer(False, "已是最新"), None
        items = sorted(items, key=lambda n: -n["sort_date"])[:10]
        sent[device] = items[0]["sort_date"]
        return answer(True, "", items), None
    if path in ("/api/user/sendRegisterCode", "/api/user/sendGetPasswordCode"):
        if not mobile:
            return answer(False, "手机号不能为空"), None
        registering = path.endswith("RegisterCode")
        if registering and by_mobile(mobile):
            return answer(False, "该手机号已注册"), None
        if not registering and not by_mobile(mobile):
            return answer(False, "该手机号未注册"), None
        sms[mobile] = "%06d" % random.randrange(10 ** 6)
        return answer(True, "验证码已发送"), None
    if path == "/api/user/doRegister":
        if not mobile or not get("password"):
            return answer(False, "手机号和密码不能为空"), None
        if by_mobile(mobile):
            return answer(False, "该手机号已注册"), None
        if not check_code(mobile, get("verifyCode")):
            return answer(False, "验证码错误"), None
        del sms[mobile]
        accounts.append({"id": max(a["id"] for a in accounts) + 1, "mobile": mobile,
                         "password": get("password"), "user_nicename": mobile})
        return answer(True, "注册成功"), None
    if path == "/api/user/doLogin":
        account = by_mobile(mobile)
        if not account or account["password"] != get("password"):
            return answer(False, "账号或密码错误"), None
        sid = log_in(account, [account["id"], mobile, int(time.time()), "m"])
        return answer(True, "登录成功", [public(account)]), "PHPSESSID=%s; path=/" % sid
    if path == "/api/user/doLogout":
        ticket = sessions.pop(cookie.get("PHPSESSID", ""), None)
        if ticket is None:
            return answer(False, "您还未登录"), None
        tickets.pop(ticket, None)
        return answer(True, "已退出登录"), None
    if path == "/api/user/authCallback":
        kind, open_id = get("type"), get("openId")
        if kind not in ("1", "2", "3") or not open_id or not get("token"):
            return answer(False, "授权信息不完整"), None
        info = json.loads(unquote_plus(form.get("userInfo", "")) or "{}")
        account = next((a for a in accounts if a.get("type") == kind and a.get("openId") == open_id), None)
        if account is None:
            account = {"id": max(a["id"] for a in accounts) + 1, "mobile": "", "password": None,
                       "user_nicename": info.get("nicename") or open_id, "type": kind, "openId": open_id}
            accounts.append(account)
        sid = log_in(account, [account["id"], kind, open_id])
        return answer(True, "登录成功", [public(account)]), "PHPSESSID=%s; path=/" % sid
    if path == "/api/user/getBackPassword":
        if not check_code(mobile, get("verifyCode")):
            return answer(False, "验证码错误"), None
        return answer(True, "验证成功"), None
    if path == "/api/user/resetPassword":
        account, new = by_mobile(mobile), get("newPassword")
        if not account or not new:
            return answer(False, "信息不完整"), None
        if get("verifyCode"):
            if not check_code(mobile, get("verifyCode")):
                return answer(False, "验证码错误"), None
            del sms[mobile]
        elif account["password"] != get("oldPassword"):
            return answer(False, "原密码错误"), None
        account["password"] = new
        return answer(True, "密码修改成功"), None
    if path in ("/api/user/changeNiceName", "/api/user/changeAvatar", "/api/user/doFeedBack", "/api/post/doFavorite"):
        if user is None:
            return answer(False, "请先登录"), None
        if path.endswith("NiceName"):
            if not get("nicename"):
                return answer(False, "昵称不能为空"), None
            user["user_nicename"] = get("nicename")
            return answer(True, "修改成功"), None
        if path.endswith("Avatar"):
            match = re.match(r"data:image/(\w+);base64,(.*)", form.get("avatar", ""), re.S)
            if not match:
                return answer(False, "头像格式错误"), None
            avatars[user["id"]] = ("image/" + match.group(1), base64.b64decode(match.group(2)))
            return answer(True, "头像修改成功"), None
        if path.endswith("FeedBack"):
            if not get("content") or not get("contact"):
                return answer(False, "意见或联系方式不能为空"), None
            feedback.append({"user": user["id"], "content": get("content"), "contact": get("contact")})
            return answer(True, "感谢您的反馈"), None
        news_id = int(get("id")) if get("id").isdigit() else 0
        if not any(n["id"] == news_id for n in NEWS):
            return answer(False, "文章不存在"), None
        saved = favourites.setdefault(user["id"], [])
        if news_id in saved:
            return answer(True, "已收藏过该文章"), None
        saved.append(news_id)
        return answer(True, "收藏成功"), None
    return None, None


def page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body><h1>%s</h1>%s</body></html>"
            % (html.escape(title), html.escape(title), body)).encode()


def publish_news(form):
    news = {"id": max(n["id"] for n in NEWS) + 1, "post_term": int(form.get("post_term", "1")),
            "post_title": form.get("post_title", ""), "post_author": "编辑部", "comment_count": 0,
            "post_date": int(time.time()), "sort_date": int(time.time()), "imgNum": 0}
    NEWS.append(news)
    return news


def links(items):
    return "<ul>%s</ul>" % "".join("<li><a href='/portal/detail?id=%d'>%s</a></li>"
                                   % (n["id"], html.escape(n["post_title"])) for n in items)


PORTAL = {"/": "新闻", "/portal/index/wemedia": "玩乐", "/portal/index/weMedia": "自媒体", "/portal/index/care": "关怀",
          "/portal/activity": "活动", "/portal/notice": "通知"}


def portal(path, query):
    if path == "/portal/detail":
        news = next((n for n in NEWS if str(n["id"]) == query.get("id", "")), None)
        if news is None:
            return None
        account = tickets.get(query.get("ticket", ""))
        if account is not None:
            opened = history.setdefault(account["id"], [])
            if news["id"] in opened:
                opened.remove(news["id"])
            opened.append(news["id"])
        return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title><meta name='description' content='%s'>"
                "<script>function scrollToComment(){document.getElementById('comment').scrollIntoView();}</script>"
                "</head><body><h1>%s</h1><img id='shareImg' src='/%s'><p>%s</p><div id='comment'>评论 %d</div></body></html>"
                % (html.escape(news["post_title"]), html.escape(news["post_author"]), html.escape(news["post_title"]),
                   news.get("imgUrl1", ""), html.escape(news["post_author"]), news["comment_count"])).encode()
    if path == "/portal/search/index":
        keyword = query.get("keyword", "").strip()
        form = ("<form method='get' action='/portal/search/index'><input name='keyword' value='%s'>"
                "<button type='submit'>搜索</button></form>" % html.escape(keyword))
        if not keyword:
            return page("搜索", form)
        found = [n for n in sorted(NEWS, key=lambda n: -n["sort_date"]) if keyword in n["post_title"]]
        return page("搜索", form + (links(found) if found else "<p>没有找到与“%s”相关的新闻</p>" % html.escape(keyword)))
    if path == "/portal/index/history":
        account = tickets.get(query.get("ticket", ""))
        if account is None:
            return page("历史", "<p>请先登录</p>")
        opened = [n for i in reversed(history.get(account["id"], [])) for n in NEWS if n["id"] == i]
        return page("历史", links(opened) if opened else "<p>暂无浏览记录</p>")
    if path == "/portal/index/collect":
        account = tickets.get(query.get("ticket", ""))
        if account is None:
            return page("收藏", "<p>请先登录</p>")
        return page("收藏", links([n for i in favourites.get(account["id"], []) for n in NEWS if n["id"] == i]))
    if path in PORTAL:
        return page(PORTAL[path], links(sorted(NEWS, key=lambda n: -n["sort_date"])))
    return None


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind, cookie=None):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        if not cookie and self.new_device:
            cookie = "eds_identifier=%s; path=/" % self.new_device
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(body)

    def route(self, form):
        url = urlsplit(self.path)
        path = re.sub("/+", "/", url.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        cookie = dict(c.strip().split("=", 1) for c in self.headers.get("Cookie", "").split(";") if "=" in c)
        self.new_device = None
        if "eds_identifier" not in cookie:
            self.new_device = cookie["eds_identifier"] = "%032x" % random.getrandbits(128)
        with lock:
            if path.startswith("/api/") and outage:
                return self.send(502, page("502 Bad Gateway", ""), "text/html; charset=utf-8")
            if path.startswith("/api/"):
                result, set_cookie = api(path, form, cookie)
                if result is not None:
                    return self.send(200, json.dumps(result, ensure_ascii=False).encode(),
                                     "application/json; charset=utf-8", set_cookie)
            elif path.startswith("/stub/"):
                stub = {"/stub/sms": lambda: sms.get(query.get("mobile"), ""), "/stub/feedback": lambda: feedback,
                        "/stub/publish": lambda: APP.update(version_id=form.get("version_id", APP["version_id"])),
                        "/stub/news": lambda: publish_news(form),
                        "/stub/outage": lambda: outage.add(True) if form.get("on") == "1" else outage.clear()}
                if path in stub:
                    return self.send(200, json.dumps(stub[path](), ensure_ascii=False).encode(), "application/json")
            elif path.startswith("/user/public/avatar/id/"):
                account = next((a for a in accounts if str(a["id"]) == path.rsplit("/", 1)[1]), None)
                if account:
                    kind, body = avatars.get(account["id"], ("image/png", png((0xB0, 0xB0, 0xB0))))
                    return self.send(200, body, kind)
            elif path.lstrip("/") in IMAGES:
                return self.send(200, png((0x5B, 0x9B, 0xD5) if "banner" in path else (0xA0, 0xC4, 0x6E)), "image/png")
            elif path == "/download/edushi.apk":
                return self.send(200, ("%s %s" % (APP["app_name"], APP["version_id"])).encode(),
                                 "application/vnd.android.package-archive")
            else:
                body = portal(path, query)
                if body is not None:
                    return self.send(200, body, "text/html; charset=utf-8")
        self.send(404, b"not found", "text/plain")

    def do_GET(self):
        self.route({})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        self.route({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})

    def log_message(self, fmt, *args):
        sys.stderr.write("backend: %s %s\n" % (self.headers.get("Host"), fmt % args))


def serve(port, context=None):
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    if context:
        server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()


if __name__ == "__main__":
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(sys.argv[1], sys.argv[2])
    serve(80)
    serve(443, tls)
    threading.Event().wait()
