# Stand-in for the HTTPS services ObroNex calls, on loopback only (servers.py starts it). Port 443,
# by Host: api.brandmeister.network (BrandMeister API v2), database.radioid.net (DMR IDs),
# xmldata.qrz.com (QRZ XML), ipwho.is and ipapi.co (IP location), www.pistar.uk (DMR_Hosts.txt),
# basemaps.cartocdn.com (CARTO tiles). Port 8443, any host: the club server (POST /v1/action).
# In-memory state from seed.json, written from the app's callers.
import base64, binascii, datetime, hashlib, hmac, json, re, secrets, ssl, struct, sys, threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from types import SimpleNamespace
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

S, LOCK = {}, threading.Lock()
USERS, DEVICES, QRZ_KEYS, CLUBS, TOKENS = [], {}, {}, {}, {}
word = lambda d, k: d.get(k) if isinstance(d.get(k), str) else ""
same = lambda a, b: isinstance(a, str) and hmac.compare_digest(a.encode(), b.encode())

class Reply(Exception): pass  # carries a finished (status, content type, body) answer

def J(obj, status=200): return status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode()
def T(text, ctype="text/plain; charset=utf-8", status=200): return status, ctype, text if isinstance(text, bytes) else text.encode()
def fail(status, message): raise Reply(J({"error": message}, status))

# -- BrandMeister API v2
def bm(q):
    p = q.path.rstrip("/")
    if p == "/v2/talkgroup": return J(S["talkgroups"]) if q.method == "GET" else fail(405, "Method not allowed")
    m = re.fullmatch(r"/v2/registry/(?:byCall/([A-Za-z0-9-]{1,12})|([0-9]{1,9}))", p)
    if m:
        if m[1]:
            call = m[1].upper().split("-")[0]
            rows = [public(u) for u in USERS if u["callsign"] == call] + [dict(d["info"]) for d in DEVICES.values() if d["info"]["callsign"] == call]
            return J(rows) if rows else fail(404, "Not found")
        n = int(m[2]); u = next((u for u in USERS if u["id"] == n), None)
        return J(public(u)) if u else J(dict(DEVICES[n]["info"])) if n in DEVICES else fail(404, "Not found")
    m = re.fullmatch(r"/v2/device/([0-9]{1,9})(/profile|/talkgroup|/talkgroup/([0-9]+)/([0-9]+)|/action/(dropDynamicGroups|dropCallRoute)/([0-9]+))?", p)
    if not m: fail(404, "Not found")
    want = {None: "GET", "/profile": "GET", "/talkgroup": "POST"}.get(m[2], "DELETE" if m[3] else "GET")
    if q.method != want: fail(405, "Method not allowed")
    auth = q.headers.get("Authorization", "")
    key = auth[7:].strip() if auth.startswith("Bearer ") else ""
    if not any(same(key, d["key"]) for d in DEVICES.values()): fail(401, "Unauthorized")
    dev = DEVICES.get(int(m[1])) or fail(404, "Device not found")
    if not same(key, dev["key"]): fail(403, "Forbidden")
    with LOCK:
        if m[2] is None: return J(dev["info"])
        if m[2] == "/profile": return J(profile(dev))
        try: body = json.loads(q.body) if m[2] == "/talkgroup" else {"slot": m[3] or m[6], "group": m[4] or 0}; slot, tg = int(body["slot"]), int(body["group"])
        except (ValueError, KeyError, TypeError): fail(400, "slot and group required")
        if slot not in (0, 1, 2): fail(400, "Invalid slot")
        if (m[2] == "/talkgroup" or m[3]) and str(tg) not in S["talkgroups"]: fail(404, "Talkgroup not found")
        if m[2] == "/talkgroup":
            dev["static"][slot].add(tg); dev["dynamic"][slot].discard(tg); return J({"slot": slot, "talkgroup": tg})
        if m[3]:
            if tg not in dev["static"][slot]: fail(404, "Static talkgroup not found")
            dev["static"][slot].discard(tg); return J({"slot": slot, "talkgroup": tg})
        if m[5] == "dropDynamicGroups":
            dropped = sorted(dev["dynamic"][slot]); dev["dynamic"][slot].clear()
            return J({"slot": slot, "dropped": dropped})
        return J({"slot": slot, "dropped": dev["route"].pop(slot, None)})

def profile(dev):
    subs = lambda kind: [{"repeaterid": dev["info"]["id"], "slot": s, "talkgroup": tg} for s in (0, 1, 2) for tg in sorted(dev[kind][s])]
    return {"staticSubscriptions": subs("static"), "dynamicSubscriptions": subs("dynamic"), "timedSubscriptions": [],
            "blockedGroups": [], "cluster": [], "callRoutes": [{"slot": s, "target": t} for s, t in sorted(dev["route"].items())]}

def public(u): return {k: u.get(k, "") for k in ("id", "callsign", "fname", "surname", "city", "state", "country")}

# -- radioid.net
def radioid(q):
    if q.path.rstrip("/") != "/api/dmr/user": fail(404, "Not found")
    n = q.query.get("id", "").strip()
    if not n.isdigit(): fail(400, "id required")
    rows = [dict(public(u), radio_id=u["id"], remarks="") for u in USERS if u["id"] == int(n)]
    return J({"count": len(rows), "results": rows})

# -- QRZ XML
def qrz(q):
    if q.path.rstrip("/") not in ("/xml/current", "/xml"): return T("Not found", status=404)
    f = dict(q.query)
    if "form" in q.headers.get("Content-Type", ""): f.update({k: v[0] for k, v in parse_qs(q.body.decode("utf-8", "replace")).items()})
    now = time.time()
    with LOCK:
        if "username" in f:
            if f["username"].strip().upper() != S["qrz"]["username"].upper() or not same(f.get("password", ""), S["qrz"]["password"]):
                return qrz_xml(error="Username/password incorrect")
            key = secrets.token_hex(16); QRZ_KEYS[key] = {"until": now + 3600, "count": 0}
            return qrz_xml(key)
        key = f.get("s", ""); session = QRZ_KEYS.get(key)
        if session is None: return qrz_xml(error="Invalid session key")
        if session["until"] < now: del QRZ_KEYS[key]; return qrz_xml(error="Session Timeout")
        call = f.get("callsign", "").strip().upper()
        if not call: return qrz_xml(key, error="No callsign given")
        u = next((u for u in USERS if u["callsign"] == call.split("/")[0]), None)
        if u is None: return qrz_xml(key, error="Not found: " + call)
        session["count"] += 1
        return qrz_xml(key, {"call": u["callsign"], "fname": u["fname"], "name": u["surname"], "addr2": u["city"],
                             "state": u.get("state", ""), "country": u["country"], "grid": u["grid"]})

def qrz_xml(key="", row=None, error=""):
    tag = lambda k, v: "<%s>%s</%s>" % (k, escape(str(v)), k)
    body = "<Callsign>%s</Callsign>" % "".join(tag(k, v) for k, v in row.items() if v != "") if row else ""
    session = (tag("Key", key) + tag("Count", QRZ_KEYS[key]["count"]) if key else "") + (tag("Error", error) if error else "")
    session += tag("GMTime", time.strftime("%a %b %d %H:%M:%S %Y", time.gmtime()))
    return T('<?xml version="1.0" encoding="utf-8" ?>\n<QRZDatabase version="1.34" xmlns="http://xmldata.qrz.com">\n%s<Session>%s</Session>\n</QRZDatabase>\n'
             % (body, session), "text/xml; charset=utf-8")

# -- IP location (ipwho.is, ipapi.co)
def ipwho(q):
    if q.path != "/": fail(404, "Not found")
    ip, p = q.ip, S["ip_places"].get(q.ip)
    return J({"ip": ip, "success": True, "type": "IPv6" if ":" in ip else "IPv4", "country": p["country"], "country_code": p["country_code"],
              "region": p["region"], "city": p["city"], "latitude": p["latitude"], "longitude": p["longitude"]}
             if p else {"ip": ip, "success": False, "message": "Reserved range"})

def ipapi(q):
    if q.path != "/json/": fail(404, "Not found")
    ip, p = q.ip, S["ip_places"].get(q.ip)
    return J({"ip": ip, "city": p["city"], "region": p["region"], "country_code": p["country_code"], "country_name": p["country"],
              "latitude": p["latitude"], "longitude": p["longitude"]} if p else {"ip": ip, "error": True, "reason": "Reserved IP Address"})

# -- Pi-Star host list
def pistar(q):
    if q.path != "/downloads/DMR_Hosts.txt": return T("Not found", status=404)
    rows = ["%s\tnone\t%s\t%s\t%d" % (m["name"], m["host"], m.get("password", "passw0rd"), m.get("port", 62031)) for m in S["brandmeister"]["masters"]]
    return T("# DMR_Hosts.txt stand-in, " + time.strftime("%Y-%m-%d %H:%M UTC", time.gmtime()) +
             "\n# Name\tDMRID\tAddress\tPassword\tPort\n" + "\n".join(rows) + "\n")

# -- CARTO raster tiles
def carto(q):
    m = re.fullmatch(r"/rastertiles/light_all/([0-9]{1,2})/([0-9]{1,10})/([0-9]{1,10})\.png", q.path)
    if not m: return T("Not found", status=404)
    if not same(q.query.get("key", ""), S["carto_key"]): return T("Invalid or missing API key", status=401)
    z, x, y = map(int, m.groups())
    if z > 20 or x >= 1 << z or y >= 1 << z: return T("Tile out of range", status=404)
    return T(png_tile(z, x, y), "image/png")

def png_tile(z, x, y):
    """256x256 RGB tile: a light colour picked from z/x/y with a darker one-pixel edge."""
    h = zlib.crc32(b"%d/%d/%d" % (z, x, y))
    fill = bytes((224 + (h & 31), 224 + (h >> 5 & 31), 224 + (h >> 10 & 31))); edge = bytes(c - 48 for c in fill)
    raw = b"\0" + edge * 256 + (b"\0" + edge + fill * 255) * 255
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 256, 256, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")

# -- Club server
ACTIONS, CREDENTIAL = {}, ("register", "login", "redeem")
BAD_SESSION = "Oturum geçersiz veya süresi doldu. Yeniden giriş yapın."

def act(name, owner=False):
    def add(fn): ACTIONS[name] = (fn, owner); return fn
    return add

def club(q):
    if q.path != "/v1/action": fail(404, "Bulunamadı.")
    if q.method != "POST": fail(405, "Yalnızca POST kabul edilir.")
    device = q.headers.get("X-ObroNex-Device", "")
    if not re.fullmatch(r"[A-Za-z0-9-]{8,64}", device): fail(400, "Aygıt kimliği eksik veya geçersiz.")
    try:
        envelope = json.loads(q.body); action, data = envelope["action"], envelope.get("data", {})
        if not isinstance(action, str) or not isinstance(data, dict): raise TypeError
    except (ValueError, KeyError, TypeError, AttributeError): fail(400, "İstek biçimi geçersiz.")
    with LOCK:
        now = int(time.time())
        for t in [t for t, s in TOKENS.items() if s["expires"] <= now]: del TOKENS[t]
        if action in CREDENTIAL: return J(ACTIONS[action][0](data, device, now))
        auth = q.headers.get("Authorization", "")
        s = TOKENS.get(auth[7:] if auth.startswith("Bearer ") else "")
        if s is None or not same(s["device"], device): fail(401, BAD_SESSION)
        fn, owner = ACTIONS.get(action) or fail(400, "Bilinmeyen işlem.")
        if owner and s["role"] != "owner": fail(403, "Bu işlem yalnızca dernek sahibine açıktır.")
        return J(fn(s, CLUBS[s["club"]], data, now))

def text(d, key, label, most, required=True):
    v = word(d, key).strip()
    if (required and not v) or len(v) > most or re.search(r"[\x00-\x1f\x7f-\x9f]", v):
        fail(400, "%s: geçerli bir değer girin (en çok %d karakter)." % (label, most))
    return v

def callsign(v, club_call=False):
    v = v.strip().upper() if isinstance(v, str) else ""
    if not re.fullmatch(r"YM[0-9][A-Z0-9]{1,7}" if club_call else r"[A-Z0-9]{2,10}(?:-[0-9]{1,2})?", v):
        fail(400, "Dernek çağrı işareti YM ile başlamalı." if club_call else "Çağrı işareti geçersiz.")
    return v

def moment(d, key):
    """ISO 8601 with offset (what ClubModel.iso sends) → (normalized text, epoch seconds)."""
    try:
        t = datetime.datetime.fromisoformat(d.get(key, ""))
        if t.tzinfo is None: raise ValueError
    except (TypeError, ValueError): fail(400, "Tarih biçimi: 24.10.2026 20:30 (Türkiye saati).")
    return t.isoformat(timespec="minutes"), int(t.timestamp())

def secret(d, key):
    v = word(d, key)
    if not 12 <= len(v) <= 256: fail(400, "En az 12 karakterli eşleşen parolalar girin.")
    return v

def digest(password, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt, hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 60_000)

def checks(c, password): return isinstance(password, str) and hmac.compare_digest(digest(password, c["pw"][0])[1], c["pw"][1])

def audit(c, s, action, detail, now):
    c["audit"].append({"at": stamp(now), "actor": s["operator"], "role": s["role"], "action": action, "detail": detail})
    del c["audit"][:-500]

def stamp(now): return datetime.datetime.fromtimestamp(now, datetime.timezone(datetime.timedelta(hours=3))).isoformat(timespec="seconds")

def issue(c, role, operator, mode, expires, device, now, action, detail="", grant=None):
    token = secrets.token_urlsafe(32)
    TOKENS[token] = s = {"club": c["call"], "role": role, "operator": operator, "mode": mode, "expires": expires, "device": device, "grant": grant}
    audit(c, s, action, detail, now)
    return {"token": token, "role": role, "expires_at": expires}

@act("register")
def register(d, device, now):
    call = callsign(d.get("club"), True)
    if not same(d.get("activation"), S["club"]["activation"]): fail(403, "Aktivasyon parolası hatalı.")
    if call in CLUBS: fail(409, "Bu dernek zaten kurulmuş. Sahip parolasıyla giriş yapın.")
    name, password = text(d, "name", "Dernek adı", 100), secret(d, "password")
    c = CLUBS[call] = {"call": call, "name": name, "logo": "", "pw": digest(password), "events": {}, "grants": {}, "audit": []}
    return issue(c, "owner", call, "ALL", now + 12 * 3600, device, now, "register", name)

@act("login")
def login(d, device, now):
    c = CLUBS.get(word(d, "club").strip().upper())
    if not c or not checks(c, d.get("password")): fail(403, "Dernek çağrı işareti veya sahip parolası hatalı.")
    return issue(c, "owner", c["call"], "ALL", now + 12 * 3600, device, now, "login")

@act("redeem")
def redeem(d, device, now):
    c = CLUBS.get(word(d, "club").strip().upper()) or fail(403, "Dernek bulunamadı.")
    operator, code = callsign(d.get("operator")), re.sub(r"[\s-]", "", word(d, "code")).upper()
    g = next((g for g in c["grants"].values() if g["operator"] == operator and same(g["code"], hashlib.sha256(code.encode()).hexdigest())), None)
    if not g or g["revoked"] or g["used"] is not None: fail(403, "Yetki kodu geçersiz veya daha önce kullanılmış.")
    if now < g["starts"]: fail(403, "Bu yetki henüz başlamadı: " + g["starts_at"])
    if now >= g["ends"]: fail(403, "Bu yetkinin süresi doldu.")
    g["used"] = now
    return issue(c, "operator", operator, g["mode"], g["ends"], device, now, "redeem", g["mode"], g["id"])

@act("logout")
def logout(s, c, d, now):
    for t in [t for t, v in TOKENS.items() if v is s]: del TOKENS[t]
    return {"ok": True}

def allowed(s, mode): return s["mode"] in ("ALL", mode)

def pick(o, *keys): return {k: o[k] for k in keys}
def summary(e): return pick(e, "id", "name", "mode", "starts_at", "channel", "closed") | {"count": len(e["people"])}

@act("snapshot")
def snapshot(s, c, d, now):
    events = sorted((e for e in c["events"].values() if allowed(s, e["mode"])), key=lambda e: -e["start"])
    out = {"club": pick(c, "call", "name", "logo"), "role": s["role"], "operator": s["operator"], "expires_at": s["expires"],
           "allowed_mode": s["mode"], "events": [summary(e) for e in events]}
    if s["role"] == "owner":
        out["grants"] = [pick(g, "id", "operator", "mode", "starts_at", "ends_at", "ends", "used", "revoked") for g in sorted(c["grants"].values(), key=lambda g: -g["created"])]
        out["audit"] = c["audit"][::-1]
    return out

def event_of(s, c, d, editing=False):
    e = c["events"].get(word(d, "event_id")) or fail(404, "Çevrim bulunamadı.")
    if not allowed(s, e["mode"]): fail(403, "Bu çevrim türü için yetkiniz yok.")
    if editing and e["closed"]: fail(409, "Çevrim kapalı; kayıtlar değiştirilemez.")
    return e

def revision(d, current, what):
    r = d.get("revision")
    if type(r) is not int: fail(400, "Sürüm bilgisi eksik.")
    if r != current: fail(409, what + " başka bir oturumda değiştirildi. Yenileyip tekrar deneyin.")

def event_fields(s, d):
    mode = d.get("mode")
    if mode not in ("APRS", "DMR"): fail(400, "Tür APRS veya DMR olmalı.")
    if not allowed(s, mode): fail(403, "Bu çevrim türü için yetkiniz yok.")
    starts_at, start = moment(d, "starts_at")
    return {"name": text(d, "name", "Çevrim adı", 90), "mode": mode, "starts_at": starts_at, "start": start,
            "channel": text(d, "channel", "Kanal", 80), "operator_name": text(d, "operator_name", "Operatör ismi", 80),
            "operator_call": callsign(d.get("operator_call")), "description": text(d, "description", "Açıklama", 240, False)}

@act("event_create")
def event_create(s, c, d, now):
    f = event_fields(s, d)
    if s["role"] != "owner" and f["operator_call"] != s["operator"]: fail(403, "Operatör çağrı işaretini yalnızca dernek sahibi değiştirebilir.")
    e = dict(f, id=str(uuid.uuid4()), closed=False, revision=1, people={})
    c["events"][e["id"]] = e
    audit(c, s, "event_create", e["id"] + " " + e["name"], now)
    return {"id": e["id"], "revision": 1}

@act("event_update")
def event_update(s, c, d, now):
    e = event_of(s, c, d, True)
    revision(d, e["revision"], "Çevrim")
    f = event_fields(s, d)
    if s["role"] != "owner" and f["operator_call"] != e["operator_call"]: fail(403, "Operatör çağrı işaretini yalnızca dernek sahibi değiştirebilir.")
    e.update(f, revision=e["revision"] + 1)
    audit(c, s, "event_update", e["id"] + " " + e["name"], now)
    return {"id": e["id"], "revision": e["revision"]}

@act("event")
def event(s, c, d, now):
    e = event_of(s, c, d)
    return {"event": pick(e, "id", "name", "mode", "starts_at", "channel", "operator_name", "operator_call", "description", "closed", "revision"),
            "participants": list(e["people"].values())}

@act("event_close")
def event_close(s, c, d, now):
    e, closed = event_of(s, c, d), d.get("closed")
    if not isinstance(closed, bool): fail(400, "Kapanış bilgisi eksik.")
    if e["closed"] and not closed and s["role"] != "owner": fail(403, "Kapalı çevrimi yalnızca dernek sahibi yeniden açabilir.")
    if e["closed"] != closed:
        e.update(closed=closed, revision=e["revision"] + 1)
        audit(c, s, "event_close" if closed else "event_reopen", e["id"], now)
    return {"id": e["id"], "closed": closed, "revision": e["revision"]}

@act("participant_save")
def participant_save(s, c, d, now):
    e = event_of(s, c, d, True)
    p = {"name": text(d, "name", "İsim", 80), "callsign": callsign(d.get("callsign")), "qth": text(d, "qth", "QTH", 100),
         "locator": text(d, "locator", "Locator", 8, False).upper(), "dmr_id": text(d, "dmr_id", "DMR ID", 8, False), "note": text(d, "note", "Not", 180, False)}
    if p["locator"] and not re.fullmatch(r"[A-R]{2}[0-9]{2}(?:[A-X]{2}(?:[0-9]{2})?)?", p["locator"]): fail(400, "Locator 4, 6 veya 8 karakter olmalı (ör. KM76).")
    if p["dmr_id"] and not (p["dmr_id"].isdigit() and 1 <= int(p["dmr_id"]) <= 16_777_215): fail(400, "DMR ID geçersiz.")
    lat, lon = d.get("lat"), d.get("lon")
    number = lambda v, most: type(v) in (int, float) and abs(v) <= most
    if not ((lat is None and lon is None) or (number(lat, 90) and number(lon, 180))): fail(400, "Enlem/boylam geçersiz.")
    pid = d.get("id")
    if pid is not None:
        old = e["people"].get(word(d, "id")) or fail(404, "Katılım kaydı bulunamadı.")
        revision(d, old["revision"], "Katılım kaydı")
    if any(o["callsign"] == p["callsign"] and o["id"] != pid for o in e["people"].values()): fail(409, "Bu çağrı işareti çevrimde zaten kayıtlı.")
    if pid is None: old = {"id": str(uuid.uuid4()), "logged_by": s["operator"], "revision": 0}
    row = e["people"][old["id"]] = dict(old, **p, lat=lat, lon=lon, revision=old["revision"] + 1)
    audit(c, s, "participant_" + ("update" if pid else "add"), e["id"] + " " + row["callsign"], now)
    return {"id": row["id"], "revision": row["revision"]}

@act("participant_delete")
def participant_delete(s, c, d, now):
    e = event_of(s, c, d, True)
    row = e["people"].pop(word(d, "id"), None) or fail(404, "Katılım kaydı bulunamadı.")
    audit(c, s, "participant_delete", e["id"] + " " + row["callsign"], now)
    return {"id": row["id"]}

@act("profile", owner=True)
def club_profile(s, c, d, now):
    name, logo = text(d, "name", "Dernek adı", 100), d.get("logo", "")
    try:
        if not isinstance(logo, str) or len(logo) > 2_000_000: raise ValueError
        if logo and not base64.b64decode(logo, validate=True).startswith(b"\x89PNG\r\n\x1a\n"): raise ValueError
    except (ValueError, binascii.Error): fail(400, "Logo PNG biçiminde ve en çok 1,5 MB olmalı.")
    c.update(name=name, logo=logo)
    audit(c, s, "profile", name + (" · logo" if logo else ""), now)
    return {"club": pick(c, "call", "name", "logo")}

@act("password", owner=True)
def password(s, c, d, now):
    if not checks(c, d.get("current")): fail(403, "Mevcut parola hatalı.")
    c["pw"] = digest(secret(d, "password"))
    for t in [t for t, v in TOKENS.items() if v["club"] == c["call"] and v is not s]: del TOKENS[t]
    audit(c, s, "password", "diğer oturumlar kapatıldı", now)
    return {"ok": True}

@act("grant_create", owner=True)
def grant_create(s, c, d, now):
    operator, mode = callsign(d.get("operator")), d.get("mode")
    if mode not in ("ALL", "APRS", "DMR"): fail(400, "Yetki türü ALL, APRS veya DMR olmalı.")
    (starts_at, starts), (ends_at, ends) = moment(d, "starts_at"), moment(d, "ends_at")
    if ends <= starts: fail(400, "Bitiş başlangıçtan sonra olmalı.")
    if ends <= now: fail(400, "Bitiş zamanı geçmişte olamaz.")
    if ends - starts > 31 * 86400: fail(400, "Yetki en çok 31 gün sürebilir.")
    code = "-".join(secrets.token_hex(6).upper()[i:i + 4] for i in (0, 4, 8))
    g = {"id": str(uuid.uuid4()), "operator": operator, "mode": mode, "starts_at": starts_at, "ends_at": ends_at, "starts": starts, "ends": ends,
         "used": None, "revoked": 0, "created": time.time(), "code": hashlib.sha256(code.replace("-", "").encode()).hexdigest()}
    c["grants"][g["id"]] = g
    audit(c, s, "grant_create", "%s %s %s → %s" % (operator, mode, starts_at, ends_at), now)
    return {"id": g["id"], "operator": operator, "mode": mode, "starts_at": starts_at, "ends_at": ends_at, "code": code}

@act("grant_revoke", owner=True)
def grant_revoke(s, c, d, now):
    g = c["grants"].get(word(d, "id")) or fail(404, "Yetki bulunamadı.")
    g["revoked"] = 1
    for t in [t for t, v in TOKENS.items() if v["grant"] == g["id"]]: del TOKENS[t]
    audit(c, s, "grant_revoke", g["operator"], now)
    return {"id": g["id"], "revoked": 1}

# -- HTTP plumbing
HOSTS = {"api.brandmeister.network": bm, "database.radioid.net": radioid, "xmldata.qrz.com": qrz, "ipwho.is": ipwho,
         "ipapi.co": ipapi, "www.pistar.uk": pistar, "basemaps.cartocdn.com": carto}

class Handler(BaseHTTPRequestHandler):
    timeout = 20

    def setup(self):
        super().setup(); self.request.do_handshake()

    def serve(self):
        u, n = urlsplit(self.path), self.headers.get("Content-Length")
        try:
            if n is not None and not (n.isdigit() and int(n) <= 4_000_000): raise Reply(T("Request too large", status=413))
            body = self.rfile.read(int(n)) if n else b""
            host = re.sub(r":[0-9]*$", "", self.headers.get("Host", "").strip().lower())
            q = SimpleNamespace(method=self.command, path=u.path, query={k: v[0] for k, v in parse_qs(u.query).items()},
                                body=body, headers=self.headers, ip=self.client_address[0])
            site = self.server.site or HOSTS.get(host) or (lambda q: T("Unknown host " + host, status=404))
            status, ctype, data = site(q)
        except Reply as r: status, ctype, data = r.args[0]
        except Exception as e:
            print("web.py: %s %s: %r" % (self.command, self.path, e), file=sys.stderr)
            status, ctype, data = J({"error": "Sunucu hatası."}, 500)
        self.send_response(status)
        self.send_header("Content-Type", ctype); self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD": self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = serve
    def log_message(self, *args): pass

class Server(ThreadingHTTPServer):
    daemon_threads = True
    def handle_error(self, request, address):
        print("web.py: connection from %s failed: %r" % (address[0], sys.exc_info()[1]), file=sys.stderr)

def load(seed):
    S.update(seed); USERS[:] = seed["users"]
    for d in seed["brandmeister"]["devices"]:
        DEVICES[d["id"]] = {"info": {k: v for k, v in d.items() if k not in ("key", "static", "dynamic", "route")}, "key": d.get("key", seed["brandmeister"]["api_key"]),
                            "static": {s: set(d.get("static", {}).get(str(s), [])) for s in (0, 1, 2)},
                            "dynamic": {s: set(d.get("dynamic", {}).get(str(s), [])) for s in (0, 1, 2)},
                            "route": {int(s): t for s, t in d.get("route", {}).items()}}

def start(seed, cert_path, key_path):
    """Serves 127.0.0.1:443 (hosts above) and 127.0.0.1:8443 (club) on daemon threads; returns the servers."""
    load(seed)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER); context.load_cert_chain(cert_path, key_path)
    servers = []
    for port, site in ((443, None), (8443, club)):
        server = Server(("127.0.0.1", port), Handler); server.site = site
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
        threading.Thread(target=server.serve_forever, name="https-%d" % port, daemon=True).start()
        servers.append(server)
    return servers
