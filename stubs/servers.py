# Stand-in for the servers ObroNex reaches over the network, on loopback only: an APRS-IS server
# (TCP 14580), a BrandMeister terminal master speaking REWIND01 (UDP 54006) and an MMDVM Homebrew
# master (UDP 62031); web.py beside it adds the HTTPS hosts. One process, in-memory state, seed
# data from seed.json. Start: python3 stubs/servers.py [--state DIR] [--parent-stdin]; it prints
# "ready" once every listener is up ("already running" and exit 0 when port 14580 is taken), and
# ends on SIGTERM/Ctrl-C, or with --parent-stdin when its standard input closes.
import argparse, fcntl, hashlib, json, math, os, re, secrets, socket, struct, subprocess, sys, tempfile, threading, time

HERE = os.path.dirname(os.path.abspath(__file__))
NAMES = "localhost api.brandmeister.network database.radioid.net xmldata.qrz.com ipwho.is ipapi.co www.pistar.uk basemaps.cartocdn.com"
sha = lambda salt, password: hashlib.sha256(salt + password.encode()).digest()
u24 = lambda b, i: int.from_bytes(b[i:i + 3], "big")
def thread(target, *args): threading.Thread(target=target, args=args, daemon=True).start()


def certificates(state):
    """cert.pem, key.pem and trust.jks in state, made once; a lock file keeps parallel starts apart."""
    names = ("cert.pem", "key.pem", "trust.jks")
    if all(os.path.exists(os.path.join(state, n)) for n in names): return
    tmp = tempfile.mkdtemp(dir=state)
    san = "subjectAltName=" + ",".join("DNS:" + n for n in NAMES.split()) + ",IP:127.0.0.1"
    run = lambda *a: subprocess.run(a, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj", "/CN=obronex-stubs",
        "-addext", san, "-keyout", tmp + "/key.pem", "-out", tmp + "/cert.pem")
    run("keytool", "-importcert", "-noprompt", "-storetype", "JKS", "-alias", "obronex", "-storepass", "obronex",
        "-keystore", tmp + "/trust.jks", "-file", tmp + "/cert.pem")
    for n in names: os.replace(os.path.join(tmp, n), os.path.join(state, n))
    os.rmdir(tmp)


def dm(value, width):
    """Degrees and minutes as APRS writes them: 4101.09 for 41.0182 with width 2."""
    deg, mins = divmod(round(abs(value) * 60, 2), 60)
    return "%0*d%05.2f" % (width, deg, mins)


def passcode(call):
    """The public APRS-IS passcode: 0x73e2 XOR the base call's character pairs, 15 bits."""
    base, value = call.upper().split("-")[0], 0x73E2
    for i, c in enumerate(base): value ^= ord(c) << (8 if i % 2 == 0 else 0)
    return value & 0x7FFF


class Aprs:
    """APRS-IS: greeting, login with passcode check, relay from verified clients, #filter, 20 s comments.
    A filter with r/lat/lon/km also gets the last position of every known station in that range."""
    POS = re.compile(r":[!=/@](?:\d{6}[zh/])?(\d{2})(\d{2}\.\d{2})([NS]).(\d{3})(\d{2}\.\d{2})([EW])")

    def __init__(self, seed):
        self.name, self.lock, self.clients, self.heard = seed.get("server", "OBRONEX-STUB"), threading.Lock(), [], {}
        for s in seed.get("stations", []):
            lat, lon = s["lat"], s["lon"]
            pos = "%s%s/%s%s" % (dm(lat, 2), "NS"[lat < 0], dm(lon, 3), "EW"[lon < 0])
            self.heard[s["call"]] = (lat, lon, "%s>APRS,TCPIP*,qAS,%s:!%s%s%s" % (s["call"], self.name, pos, s.get("symbol", "-"), s.get("comment", "")))

    def send(self, c, line):
        try:
            with c["wlock"]: c["sock"].sendall((line + "\r\n").encode("utf-8", "replace"))
        except OSError: pass

    def serve(self, listener):
        while True:
            sock, _ = listener.accept()
            thread(self.session, {"sock": sock, "wlock": threading.Lock(), "call": None, "verified": False})

    def session(self, c):
        with self.lock: self.clients.append(c)
        self.send(c, "# %s APRS-IS stand-in (ObroNex)" % self.name)
        try:
            for raw in c["sock"].makefile("rb"):
                line = raw.decode("utf-8", "replace").rstrip("\r\n")
                if c["call"] is None:
                    m = re.match(r"user\s+(\S+)\s+pass\s+(-?\d+)(?:.*?\sfilter\s+(.*))?", line, re.I)
                    if not m: continue
                    c["call"], c["verified"] = m[1], int(m[2]) == passcode(m[1])
                    self.send(c, "# logresp %s %s, server %s" % (m[1], "verified" if c["verified"] else "unverified", self.name))
                    self.filter(c, m[3] or "")
                elif line.startswith("#"):
                    if line[1:].strip().lower().startswith("filter"):
                        self.filter(c, line[1:].strip()[6:].strip())
                elif c["verified"] and line.strip() and ">" in line.split(":")[0]:
                    self.relay(c, line)
        except OSError: pass
        finally:
            with self.lock: self.clients.remove(c)
            c["sock"].close()

    def filter(self, c, text):
        c["filter"] = text
        self.send(c, "# filter %s active" % text if text else "# no filter")
        for lat, lon, km in re.findall(r"\br/(-?[\d.]+)/(-?[\d.]+)/([\d.]+)", text):
            with self.lock: known = [v for k, v in self.heard.items() if k.upper() != c["call"].upper()]
            for slat, slon, line in known:
                if distance(float(lat), float(lon), slat, slon) <= float(km): self.send(c, line)

    def relay(self, c, line):
        head, _, body = line.partition(":")
        line = "%s,qAC,%s:%s" % (head, self.name, body)  # q-construct as a server adds for a verified client
        m = self.POS.search(line)
        with self.lock:
            if m:
                d = [float(m[1]) + float(m[2]) / 60, float(m[4]) + float(m[5]) / 60]
                self.heard[head.split(">")[0]] = (d[0] * (-1 if m[3] == "S" else 1), d[1] * (-1 if m[6] == "W" else 1), line)
            others = [o for o in self.clients if o is not c and o["call"]]
        for o in others: self.send(o, line)

    def ticker(self):
        while True:
            time.sleep(20)
            with self.lock: everyone = list(self.clients)
            for c in everyone: self.send(c, "# %s %s UTC, %d clients" % (self.name, time.strftime("%d %b %Y %H:%M:%S", time.gmtime()), len(everyone)))


def distance(lat1, lon1, lat2, lon2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lon2 - lon1)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 12742 * math.asin(min(1, math.sqrt(a)))


class Rewind:
    """BrandMeister terminal master. Frame: 'REWIND01', then little-endian kind u16, flags u16,
    sequence u32, length u16, payload. Kinds: 0 keepalive, 1 close, 2 challenge, 3 auth,
    0x0901/0x0902 subscribe/cancel, 0x0911 LC header, 0x0912 terminator, 0x0920-0x0926 voice,
    0x0928 super header."""

    def __init__(self, sock, password):
        self.sock, self.password, self.peers = sock, password, {}

    def out(self, addr, kind, payload=b"", flags=0, seq=None):
        peer = self.peers[addr]
        if seq is None: seq, peer["seq"] = peer["seq"], peer["seq"] + 1
        self.sock.sendto(b"REWIND01" + struct.pack("<HHIH", kind, flags, seq & 0xFFFFFFFF, len(payload)) + payload, addr)

    def serve(self):
        while True:
            data, addr = self.sock.recvfrom(8192)
            if len(data) < 18 or data[:8] != b"REWIND01": continue
            kind, flags, seq, size = struct.unpack_from("<HHIH", data, 8)
            if 18 + size != len(data): continue
            now, payload = time.time(), data[18:]
            for a in [a for a, p in self.peers.items() if now - p["last"] > 60]: del self.peers[a]
            if kind == 1: self.peers.pop(addr, None); continue
            peer = self.peers.setdefault(addr, {"salt": secrets.token_bytes(4), "ok": False, "id": 0, "subs": set(), "seq": 0, "call": None})
            peer["last"] = now
            if kind == 0 and len(payload) >= 4: peer["id"] = struct.unpack_from("<I", payload)[0]
            if not peer["ok"]:
                if kind == 3 and payload == sha(peer["salt"], self.password): peer["ok"] = True; self.out(addr, 0)
                elif kind == 3: self.out(addr, 1); del self.peers[addr]
                else: self.out(addr, 2, peer["salt"])
            elif kind == 0: self.out(addr, 0)
            elif kind in (0x0901, 0x0902) and size == 8:
                (peer["subs"].add if kind == 0x0901 else peer["subs"].discard)(struct.unpack("<II", payload))
                self.out(addr, kind, payload)
            elif kind == 0x0911 and size in (9, 12) and not payload[2] & 0x40 and payload[0] & 0x3F in (0, 3):
                private, src, dst = payload[0] & 0x3F == 3, u24(payload, 6), u24(payload, 3)
                want = (5, dst) if private else (7, dst)
                peer["call"] = [a for a, p in self.peers.items() if a != addr and p["ok"] and (want in p["subs"] or private and p["id"] == dst)]
                for a in peer["call"]:
                    self.out(a, 0x0928, struct.pack("<III", 5 if private else 7, src, dst), 1, seq)
                    self.sock.sendto(data, a)
            elif 0x0920 <= kind <= 0x0926 or kind == 0x0912:
                for a in peer["call"] or []:
                    if a in self.peers: self.sock.sendto(data, a)
                if kind == 0x0912: peer["call"] = None


class Homebrew:
    """MMDVM Homebrew master: RPTL/RPTK/RPTC login, RPTPING, RPTCL, DMRD relay to other peers."""

    def __init__(self, sock, password):
        self.sock, self.password, self.peers = sock, password, {}

    def serve(self):
        while True:
            data, addr = self.sock.recvfrom(2048)
            now, peer, tag = time.time(), self.peers.get(addr), data[:4]
            at = {b"DMRD": 11}.get(tag, 7 if data[:7] == b"RPTPING" else 5 if data[:5] == b"RPTCL" else 4)
            rid = data[at:at + 4]  # the peer ID, big-endian, wherever this packet type keeps it
            for a in [a for a, p in self.peers.items() if now - p["last"] > 60]: del self.peers[a]
            step = peer["step"] if peer and peer["id"] == rid else 0
            if step: peer["last"] = now
            if tag == b"RPTL" and len(data) == 8:
                self.peers[addr] = {"id": rid, "salt": secrets.token_bytes(4), "step": 1, "last": now, "srcs": set()}
                self.sock.sendto(b"RPTACK" + self.peers[addr]["salt"], addr)
            elif tag == b"RPTK" and len(data) == 40 and step == 1 and data[8:] == sha(peer["salt"], self.password):
                peer["step"] = 2; self.sock.sendto(b"RPTACK" + rid, addr)
            elif data[:5] == b"RPTCL":
                if step: del self.peers[addr]
            elif tag == b"RPTC" and len(data) == 302 and step >= 2:
                peer["step"] = 3; self.sock.sendto(b"RPTACK" + rid, addr)
            elif data[:7] == b"RPTPING" and step == 3: self.sock.sendto(b"MSTPONG" + rid, addr)
            elif tag == b"DMRD" and len(data) >= 53 and step == 3: self.relay(addr, peer, data)
            elif step == 3 and tag not in (b"RPTK", b"RPTC"): pass  # other packets of a logged-in peer
            else:
                if step: del self.peers[addr]  # a wrong password or a bad step ends the login
                self.sock.sendto(b"MSTNAK" + rid, addr)

    def relay(self, addr, peer, data):
        src, dst, private = u24(data, 5), u24(data, 8), data[15] & 0x40
        peer["srcs"].add(src)
        for a, p in list(self.peers.items()):
            pid = int.from_bytes(p["id"], "big")
            if a != addr and p["step"] == 3 and (not private or dst in (pid, pid // 100) or dst in p["srcs"]):
                self.sock.sendto(data, a)


def main():
    ap = argparse.ArgumentParser(description="ObroNex network stand-ins (loopback only)")
    ap.add_argument("--state", default=os.environ.get("OBRONEX_STUBS_STATE") or os.path.join(tempfile.gettempdir(), "obronex-stubs"))
    ap.add_argument("--parent-stdin", action="store_true", help="exit when standard input closes")
    args = ap.parse_args()
    os.makedirs(args.state, exist_ok=True)
    with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f: seed = json.load(f)
    lock = open(os.path.join(args.state, ".lock"), "w")
    fcntl.flock(lock, fcntl.LOCK_EX)  # held until every listener is bound, so a second start sees them
    certificates(args.state)
    aprs_sock = socket.socket()
    aprs_sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    try: aprs_sock.bind(("127.0.0.1", 14580))
    except OSError:
        print("already running", flush=True); return
    aprs_sock.listen(16)
    udp = []
    for port in (54006, 62031):
        udp.append(socket.socket(socket.AF_INET, socket.SOCK_DGRAM)); udp[-1].bind(("127.0.0.1", port))
    aprs = Aprs(seed.get("aprs", {}))
    thread(aprs.serve, aprs_sock); thread(aprs.ticker)
    thread(Rewind(udp[0], seed["rewind"]["password"]).serve)
    thread(Homebrew(udp[1], seed["homebrew"]["password"]).serve)
    sys.path.insert(0, HERE)
    try: import web
    except ImportError as e: web = None; print("web.py not loaded (%s); HTTPS stand-ins skipped" % e, file=sys.stderr)
    if web is not None and not hasattr(web, "start"): print("web.py has no start(); HTTPS stand-ins skipped", file=sys.stderr)
    elif web is not None: web.start(seed, os.path.join(args.state, "cert.pem"), os.path.join(args.state, "key.pem"))
    lock.close()
    print("ready", flush=True)
    if args.parent_stdin: sys.stdin.buffer.read()
    else: threading.Event().wait()
    os._exit(0)  # ends the daemon listeners at once


if __name__ == "__main__":
    main()
