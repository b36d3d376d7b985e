#!/usr/bin/env python3
"""Stand-in for the service's API, for Api.kt: reseller codes, sessions and signed .wgt packages.

python3 stubs/api.py [host] [port] [data file]      (127.0.0.1 8080 api-data.json by default)

Resellers and apps come from the data file, by default api-data.json beside it. Tokens are issued at login and known until it
restarts. assinar builds the app's .wgt for the TV's DUID: config.xml naming the Tizen app id, a
page, and signature1.xml with the DUID and a SHA-256 digest of the other entries.
"""
import hashlib
import io
import json
import os
import secrets
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(sys.argv[3] if len(sys.argv) > 3 else
                      os.path.join(os.path.dirname(os.path.abspath(__file__)), 'api-data.json')))
tokens = {}
SESSION_GONE = 'Sessão encerrada. Digite de novo o código do seu revendedor.'


def wgt(app, duid):
    entries = {
        'config.xml': ('<widget xmlns:tizen="http://tizen.org/ns/widgets"><name>%s</name>'
                       '<tizen:application id="%s"/></widget>' % (app['title'], app['tizen_id'])).encode(),
        'index.html': ('<html><body><h1>%s</h1></body></html>' % app['title']).encode(),
    }
    h = hashlib.sha256()
    for name in sorted(entries):
        h.update(name.encode() + b'\0' + entries[name])
    entries['signature1.xml'] = ('<Signature><DUID>%s</DUID><Digest>%s</Digest></Signature>'
                                 % (duid, h.hexdigest())).encode()
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        for name, body in entries.items():
            z.writestr(name, body)
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind='application/json', headers=()):
        self.send_response(code)
        self.send_header('content-type', kind)
        self.send_header('content-length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def json(self, code, obj):
        self.send(code, json.dumps(obj).encode())

    def error(self, code, msg):
        self.json(code, {'error': msg})

    def request_json(self):
        n = int(self.headers.get('content-length') or 0)
        try:
            return json.loads(self.rfile.read(n) or b'{}')
        except ValueError:
            return {}

    def code_of_token(self):
        auth = self.headers.get('authorization') or ''
        return tokens.get(auth[7:]) if auth.startswith('Bearer ') else None

    def session(self, code):
        r = DATA['resellers'][code]
        apps = [{'id': a, 'title': DATA['apps'][a]['title']} for a in r['apps']]
        return {'revendedor': r['name'], 'conta_ok': r['conta_ok'], 'apps': apps}

    def do_GET(self):
        if self.path != '/tv/samsung/cliente':
            return self.error(404, 'Endereço desconhecido.')
        code = self.code_of_token()
        if code is None:
            return self.error(401, SESSION_GONE)
        self.json(200, self.session(code))

    def do_POST(self):
        body = self.request_json()
        if self.path == '/tv/samsung/cliente/entrar':
            code = str(body.get('code', ''))
            if code not in DATA['resellers']:
                return self.error(404, 'Código não encontrado. Confira com o seu revendedor.')
            token = secrets.token_hex(16)
            tokens[token] = code
            return self.json(200, dict(self.session(code), token=token))
        if self.path != '/tv/samsung/cliente/assinar':
            return self.error(404, 'Endereço desconhecido.')
        code = self.code_of_token()
        if code is None:
            return self.error(401, SESSION_GONE)
        reseller, app = DATA['resellers'][code], body.get('app')
        if not reseller['conta_ok']:
            return self.error(403, 'A conta Samsung do seu revendedor expirou. Peça para ele entrar de novo.')
        if app not in reseller['apps']:
            return self.error(403, 'Este app não está liberado para o seu código.')
        if not body.get('duid'):
            return self.error(400, 'Falta o DUID da TV.')
        app_info = DATA['apps'][app]
        self.send(200, wgt(app_info, body['duid']), 'application/widget',
                  [('x-app-id', app_info['tizen_id'])])

    def log_message(self, *a):
        pass


server = ThreadingHTTPServer((sys.argv[1] if len(sys.argv) > 1 else '127.0.0.1',
                              int(sys.argv[2]) if len(sys.argv) > 2 else 8080), Handler)
print('ready', flush=True)
server.serve_forever()
