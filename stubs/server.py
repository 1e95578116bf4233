#!/usr/bin/env python3
"""Stand-in for the outside servers that the app talks to, none of which can be had here.

One local HTTP proxy answers them all and contacts nothing else:
  - the amenities server   http://poidata.example/amenities.php         markers nearest first, from its own data
  - the Yelp data server   http://mapservice.example/data/yelp.php      businesses matching the term, with distances
  - Google Directions      https://maps.googleapis.com/maps/api/directions/json   a route computed between the points
  - Twitter                https://api.twitter.com (OAuth, sign-in page, statuses/update)
                           https://userstream.twitter.com/1.1/user.json (every status posted after it opened)
The https hosts are reached through CONNECT: the tunnel is wrapped in TLS with the certificate that
stubs/certs.sh makes. The sign-in page checks no password; ?screen_name=NAME signs in as NAME.

Usage: server.py PORT CERT_DIR   (the app's JVM gets -Dhttp(s).proxyHost/Port and the trust store)
"""
import json
import math
import queue
import re
import secrets
import socketserver
import ssl
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# the amenities server's own data: amenity -> rows
AMENITIES = {
    'telephone': [
        {'idnode': '2001', 'latitude': '51.50790', 'longitude': '-0.12840', 'name': 'Duncannon Street',
         'operator': 'BT', 'fee': 'yes'},
        {'idnode': '2002', 'latitude': '51.50990', 'longitude': '-0.13150', 'name': 'Leicester Square',
         'operator': 'BT', 'wheelchair': 'no', 'phone': '+44 20 7930 2002'},
        {'idnode': '2003', 'latitude': '51.50520', 'longitude': '-0.12310', 'network': 'BT', 'backrest': 'no'},
        {'idnode': '2004', 'latitude': '48.85840', 'longitude': '2.29450', 'name': 'Champ de Mars',
         'operator': 'Orange'},
    ],
    'atm': [
        {'idnode': '3001', 'latitude': '51.50850', 'longitude': '-0.12500', 'operator': 'Barclays'},
    ],
}

# the Yelp data server's own data
BUSINESSES = [
    {'id': 'golden-dragon-london', 'name': 'Golden Dragon', 'categories': ['chinese'], 'rating': 4.0,
     'review_count': 512, 'address': '28-29 Gerrard St', 'postal_code': 'W1D 6JW', 'lat': 51.51170, 'lon': -0.13150},
    {'id': 'dishoom-covent-garden', 'name': 'Dishoom', 'categories': ['indian'], 'rating': 4.5,
     'review_count': 2101, 'address': '12 Upper St Martin\'s Ln', 'postal_code': 'WC2H 9FB',
     'lat': 51.51240, 'lon': -0.12690},
    {'id': 'franco-manca-strand', 'name': 'Franco Manca', 'categories': ['pizza', 'italian'], 'rating': 4.0,
     'review_count': 320, 'address': '98 Strand', 'postal_code': 'WC2R 0EW', 'lat': 51.51010, 'lon': -0.12150},
    {'id': 'burger-corner-whitehall', 'name': 'Burger Corner', 'categories': ['fast food'], 'rating': 3.0,
     'review_count': 41, 'address': '3 Whitehall', 'postal_code': 'SW1A 2DD', 'lat': 51.50680, 'lon': -0.12700},
]

SPEEDS = {'driving': 8.3, 'walking': 1.4, 'bicycling': 4.2}  # metres per second

REQUEST_TOKENS = {}  # request token -> {'callback', 'verifier', 'screen_name'}
ACCESS_TOKENS = {}   # access token -> user
USERS = {}           # screen name -> user
STREAMS = []         # one queue per open user stream
LOCK = threading.Lock()


def distance(lat1, lon1, lat2, lon2):
    """Great-circle distance in metres."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def encode_polyline(points):
    """Google's encoded polyline format."""
    out, prev = [], (0, 0)
    for lat, lon in points:
        cur = (round(lat * 1e5), round(lon * 1e5))
        for delta in (cur[0] - prev[0], cur[1] - prev[1]):
            value = ~(delta << 1) if delta < 0 else delta << 1
            while value >= 0x20:
                out.append(chr((0x20 | (value & 0x1f)) + 63))
                value >>= 5
            out.append(chr(value + 63))
        prev = cur
    return ''.join(out)


def amenities(q):
    lat, lon = float(q['mylat']), float(q['mylon'])
    rows = AMENITIES.get(q.get('amenity', ''), [])
    rows = sorted(rows, key=lambda r: distance(lat, lon, float(r['latitude']), float(r['longitude'])))
    return {'markers': rows}


def yelp(q):
    lat, lon = float(q['mylat']), float(q['mylon'])
    term = q.get('search_str', '').lower()
    kind = term[:-len(' restaurants')] if term.endswith(' restaurants') else term
    found = []
    for b in BUSINESSES:
        if kind == 'restaurants' or kind in b['categories']:
            found.append({'id': b['id'], 'name': b['name'], 'rating': b['rating'], 'review_count': b['review_count'],
                          'mobile_url': 'http://m.yelp.com/biz/' + b['id'],
                          'distance': round(distance(lat, lon, b['lat'], b['lon'])),
                          'location': {'address': [b['address']], 'city': 'London',
                                       'postal_code': b['postal_code'], 'country_code': 'GB'}})
    return {'businesses': found}


def duration_text(seconds):
    mins = max(1, round(seconds / 60))
    hours, mins = divmod(mins, 60)
    text = '%d min%s' % (mins, '' if mins == 1 else 's')
    return ('%d hour%s %s' % (hours, '' if hours == 1 else 's', text)) if hours else text


def directions(q):
    """A path along the parallel of the origin, then the meridian of the destination."""
    (lat1, lon1), (lat2, lon2) = [map(float, q[k].split(',')) for k in ('origin', 'destination')]
    mode = q.get('mode', 'driving')
    if mode not in SPEEDS:
        return {'status': 'INVALID_REQUEST', 'routes': []}
    speed = SPEEDS[mode]
    corner = (lat1, lon2)
    steps, total, seconds = [], 0, 0
    for a, b in (((lat1, lon1), corner), (corner, (lat2, lon2))):
        metres = distance(a[0], a[1], b[0], b[1])
        total, seconds = total + metres, seconds + metres / speed
        steps.append({'distance': {'value': round(metres)}, 'duration': {'value': round(metres / speed)},
                      'polyline': {'points': encode_polyline([a, b])}})
    text = '%.1f km' % (total / 1000) if total >= 1000 else '%d m' % round(total)
    leg = {'distance': {'text': text, 'value': round(total)},
           'duration': {'text': duration_text(seconds), 'value': round(seconds)}, 'steps': steps}
    return {'status': 'OK', 'routes': [{'legs': [leg]}]}


def oauth_params(header):
    return {k: urllib.parse.unquote(v) for k, v in re.findall(r'(\w+)="([^"]*)"', header or '')}


def new_status(user, text):
    status = {'created_at': time.strftime('%a %b %d %H:%M:%S +0000 %Y', time.gmtime()),
              'id': secrets.randbelow(1 << 53), 'text': text, 'source': 'stand-in', 'truncated': False,
              'favorited': False, 'retweeted': False, 'user': user,
              'entities': {'hashtags': [], 'urls': [], 'user_mentions': [], 'symbols': []}}
    status['id_str'] = str(status['id'])
    with LOCK:
        for stream in STREAMS:
            stream.put(status)
    return status


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    tunnel_host = None

    def log_message(self, fmt, *args):
        pass

    def do_CONNECT(self):
        self.send_response(200, 'Connection Established')
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile('rb')
        self.wfile = socketserver._SocketWriter(self.connection)
        self.tunnel_host = self.path.split(':')[0]

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer()

    def answer(self):
        url = urllib.parse.urlsplit(self.path)
        host = self.tunnel_host or url.hostname
        query = dict(urllib.parse.parse_qsl(url.query))
        length = int(self.headers.get('Content-Length') or 0)
        query.update(urllib.parse.parse_qsl(self.rfile.read(length).decode()))
        route = {('poidata.example', '/amenities.php'): lambda: self.json(amenities(query)),
                 ('mapservice.example', '/data/yelp.php'): lambda: self.json(yelp(query)),
                 ('maps.googleapis.com', '/maps/api/directions/json'): lambda: self.json(directions(query)),
                 ('api.twitter.com', '/oauth/request_token'): lambda: self.request_token(query),
                 ('api.twitter.com', '/oauth/authenticate'): lambda: self.sign_in(query),
                 ('api.twitter.com', '/oauth/access_token'): lambda: self.access_token(query),
                 ('api.twitter.com', '/1.1/statuses/update.json'): lambda: self.update(query),
                 ('userstream.twitter.com', '/1.1/user.json'): self.user_stream}.get((host, url.path))
        try:
            if route:
                route()
            else:
                self.reply(404, 'text/plain', 'not served by the stand-in: %s %s' % (host, url.path))
        except (KeyError, ValueError) as e:
            self.reply(400, 'text/plain', 'bad request: %r' % e)

    def reply(self, code, kind, body, headers=()):
        data = body.encode()
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def json(self, obj, code=200):
        self.reply(code, 'application/json', json.dumps(obj))

    def user(self):
        user = ACCESS_TOKENS.get(oauth_params(self.headers.get('Authorization')).get('oauth_token'))
        if user is None:
            self.json({'errors': [{'code': 89, 'message': 'Invalid or expired token.'}]}, 401)
        return user

    def oauth(self, q):
        """The OAuth parameters, from the Authorization header or the request's own."""
        return dict(q, **oauth_params(self.headers.get('Authorization')))

    def request_token(self, q):
        token = secrets.token_hex(16)
        callback = self.oauth(q).get('oauth_callback', 'oob')
        REQUEST_TOKENS[token] = {'callback': callback, 'verifier': secrets.token_hex(8)}
        self.reply(200, 'text/plain', 'oauth_token=%s&oauth_token_secret=%s&oauth_callback_confirmed=true'
                   % (token, secrets.token_hex(16)))

    def sign_in(self, q):
        request = REQUEST_TOKENS[q['oauth_token']]
        request['screen_name'] = q.get('screen_name', 'player')
        target = request['callback'] + ('&' if '?' in request['callback'] else '?') + urllib.parse.urlencode(
            {'oauth_token': q['oauth_token'], 'oauth_verifier': request['verifier']})
        self.reply(302, 'text/html', '<a href="%s">Continue</a>' % target, [('Location', target)])

    def access_token(self, q):
        params = self.oauth(q)
        request = REQUEST_TOKENS.get(params.get('oauth_token'))
        if request is None or 'screen_name' not in request or request['verifier'] != params.get('oauth_verifier'):
            self.reply(401, 'text/plain', 'Invalid request token')
            return
        name = request['screen_name']
        with LOCK:
            user = USERS.setdefault(name, {'id': len(USERS) + 1, 'name': name, 'screen_name': name,
                                           'created_at': 'Mon Jan 01 00:00:00 +0000 2024'})
        user['id_str'] = str(user['id'])
        token = '%d-%s' % (user['id'], secrets.token_hex(16))
        ACCESS_TOKENS[token] = user
        self.reply(200, 'text/plain', 'oauth_token=%s&oauth_token_secret=%s&user_id=%d&screen_name=%s'
                   % (token, secrets.token_hex(16), user['id'], name))

    def update(self, q):
        user = self.user()
        if user is not None:
            self.json(new_status(user, q['status']))

    def user_stream(self):
        if self.user() is None:
            return
        stream = queue.Queue()
        with LOCK:
            STREAMS.append(stream)
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Connection', 'close')
        self.end_headers()
        self.close_connection = True
        try:
            while True:
                try:
                    self.wfile.write(json.dumps(stream.get(timeout=5)).encode() + b'\r\n')
                except queue.Empty:
                    self.wfile.write(b'\r\n')  # keep-alive, as the real stream sends
        except OSError:
            pass
        finally:
            with LOCK:
                STREAMS.remove(stream)


if __name__ == '__main__':
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)  # one context, with stubs/certs.sh's certificate, for every tunnel
    TLS.load_cert_chain(sys.argv[2] + '/cert.pem', sys.argv[2] + '/key.pem')
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    server.daemon_threads = True
    server.serve_forever()
