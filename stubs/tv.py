#!/usr/bin/env python3
"""Stand-in for one Samsung TV (Tizen), so the app can be tried without a TV.

python3 stubs/tv.py <ip> [--name N] [--model M] [--os OS] [--dev 0|1] [--host IP] [--duid D] [--pending]

Answers GET /api/v2/ on <ip>:8001 from its arguments. While developer mode is on (--dev 1) and the
TV was restarted since (no --pending), it speaks SDB on <ip>:26101: shell (0 getduid,
0 vd_appinstall, 0 was_execute) and sync (push). Pushed files and installed apps live in its memory;
installs and launches are printed on stdout. Restarting it with other arguments is the user
changing the TV.
"""
import argparse
import hashlib
import io
import json
import re
import socketserver
import struct
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

p = argparse.ArgumentParser()
p.add_argument('ip')
p.add_argument('--name', default='Samsung TV')
p.add_argument('--model', default='UN50TU7000')
p.add_argument('--os', default='Tizen')
p.add_argument('--dev', default='0', help='developer mode, 0 or 1')
p.add_argument('--host', default='', help='host IP typed in developer mode')
p.add_argument('--duid', help='default: made from the ip')
p.add_argument('--pending', action='store_true', help='developer mode set, TV not restarted yet')
args = p.parse_args()
duid = args.duid or 'DUID-' + hashlib.sha1(args.ip.encode()).hexdigest()[:12].upper()
files, installed = {}, set()

CNXN, OPEN, OKAY, WRTE, CLSE = 0x4E584E43, 0x4E45504F, 0x59414B4F, 0x45545257, 0x45534C43
MAX_DATA = 4096


def say(line):
    print(line, flush=True)


class Api(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.rstrip('/') != '/api/v2':
            return self.send_error(404)
        body = json.dumps({'name': args.name, 'type': 'Samsung SmartTV', 'device': {
            'name': args.name, 'modelName': args.model, 'OS': args.os,
            'developerMode': args.dev, 'developerIP': args.host}}).encode()
        self.send_response(200)
        self.send_header('content-type', 'application/json')
        self.send_header('content-length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *a):
        pass


def check(app_id, path):
    """The reason the package at path can't be installed as app_id, or None."""
    if path not in files:
        return 'file not found: ' + path
    try:
        z = zipfile.ZipFile(io.BytesIO(files[path]))
        sig = z.read('signature1.xml').decode()
        h = hashlib.sha256()
        for name in sorted(n for n in z.namelist() if n != 'signature1.xml'):
            h.update(name.encode() + b'\0' + z.read(name))
        config = z.read('config.xml').decode()
    except (zipfile.BadZipFile, KeyError):
        return 'not a signed widget package'
    signed_for = re.search(r'<DUID>(.*?)</DUID>', sig)
    if not signed_for or signed_for.group(1) != duid:
        return 'signed for another device (%s), this TV is %s' % (signed_for and signed_for.group(1), duid)
    digest = re.search(r'<Digest>(.*?)</Digest>', sig)
    if not digest or digest.group(1) != h.hexdigest():
        return 'signature does not match the package'
    if 'tizen:application id="%s"' % app_id not in config:
        return 'the package is not app ' + app_id
    return None


def shell(cmd):
    words = cmd.split()
    if words == ['0', 'getduid']:
        return duid + '\n'
    if words[:2] == ['0', 'vd_appinstall'] and len(words) == 4:
        reason = check(words[2], words[3])
        if reason:
            return 'app_id[%s] install failed[%s]\n' % (words[2], reason)
        installed.add(words[2])
        say('installed ' + words[2])
        return 'app_id[%s] installing[50]\napp_id[%s] install completed\n' % (words[2], words[2])
    if words[:2] == ['0', 'was_execute'] and len(words) == 3:
        if words[2] not in installed:
            return 'app_id[%s] launch failed[not installed]\n' % words[2]
        say('opened ' + words[2])
        return 'app_id[%s] launched\n' % words[2]
    return 'sh: %s: command not found\n' % cmd


class Sync:
    """The sync: service of one stream: SEND, DATA…, DONE per file, QUIT."""

    def __init__(self):
        self.buf, self.path, self.data = b'', None, b''

    def feed(self, chunk):
        """Bytes from the host → (reply bytes, stream ended)."""
        self.buf += chunk
        reply = b''
        while len(self.buf) >= 8:
            kind, n = self.buf[:4], struct.unpack('<I', self.buf[4:8])[0]
            body_len = 0 if kind in (b'DONE', b'QUIT') else n
            if len(self.buf) < 8 + body_len:
                break
            body, self.buf = self.buf[8:8 + body_len], self.buf[8 + body_len:]
            if kind == b'SEND':
                self.path, self.data = body.decode().rsplit(',', 1)[0], b''
            elif kind == b'DATA':
                self.data += body
            elif kind == b'DONE':
                if not self.path.startswith('/home/owner/share/tmp/'):
                    msg = b'permission denied: ' + self.path.encode()
                    reply += b'FAIL' + struct.pack('<I', len(msg)) + msg
                else:
                    files[self.path] = self.data
                    say('pushed %s (%d bytes)' % (self.path, len(self.data)))
                    reply += b'OKAY' + struct.pack('<I', 0)
            elif kind == b'QUIT':
                return reply, True
        return reply, False


class Sdb(socketserver.BaseRequestHandler):
    def packet(self):
        head = self.rf.read(24)
        if len(head) < 24:
            raise EOFError
        cmd, a0, a1, n, _, _ = struct.unpack('<6I', head)
        return cmd, a0, a1, self.rf.read(n)

    def send(self, cmd, a0, a1, data=b''):
        self.request.sendall(struct.pack('<6I', cmd, a0, a1, len(data), sum(data), cmd ^ 0xFFFFFFFF) + data)

    def write(self, local, remote, data):
        for at in range(0, len(data), MAX_DATA):
            self.send(WRTE, local, remote, data[at:at + MAX_DATA])

    def handle(self):
        self.rf = self.request.makefile('rb')
        syncs, last = {}, 0
        try:
            if self.packet()[0] != CNXN:
                return
            self.send(CNXN, 0x02000000, MAX_DATA, b'device::\0')
            while True:
                cmd, a0, a1, data = self.packet()
                if cmd == OPEN:
                    last += 1
                    service = data.rstrip(b'\0').decode()
                    if service.startswith('shell:'):
                        self.send(OKAY, last, a0)
                        self.write(last, a0, shell(service[6:]).encode())
                        self.send(CLSE, last, a0)
                    elif service == 'sync:':
                        self.send(OKAY, last, a0)
                        syncs[last] = Sync()
                    else:
                        self.send(CLSE, 0, a0)
                elif cmd == WRTE and a1 in syncs:
                    self.send(OKAY, a1, a0)
                    reply, ended = syncs[a1].feed(data)
                    self.write(a1, a0, reply)
                    if ended:
                        del syncs[a1]
                        self.send(CLSE, a1, a0)
        except (EOFError, ConnectionError):
            pass


servers = [ThreadingHTTPServer((args.ip, 8001), Api)]
if args.dev == '1' and not args.pending:
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    servers.append(socketserver.ThreadingTCPServer((args.ip, 26101), Sdb))
for s in servers:
    s.daemon_threads = True
    threading.Thread(target=s.serve_forever, daemon=True).start()
say('ready')
threading.Event().wait()
