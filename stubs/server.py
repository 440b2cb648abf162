#!/usr/bin/env python3
"""Stand-in for the app's outside servers, on loopback (http :80, https :443), dispatched on Host:
- transit.yahoo.co.jp/search/result: Yahoo transit search; a small route planner over
  src/main/data/Metro.sql answering the result page that YahooTransit.SearchResult parses
- service.metroapp.example/commentsvcs/...: feedback (TKYData.TC_SERVER_COMMENTSVCS), stored
- b2b.metroapp.example/apis/tokyo/updatebaiduid/...: push-id registration, recorded
- launch.example/businesssvcs/launchscreen: launch-screen ad, answers "no new ad"
Usage: server.py STATE_DIR CERT KEY   (received data goes to STATE_DIR/received/)"""
import datetime, email.parser, email.policy, heapq, html, json, math, os, re, sqlite3, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SQL = os.path.join(ROOT, 'src', 'main', 'data', 'Metro.sql')
STATE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'target', 'stubs'))
RECEIVED = os.path.join(STATE, 'received')
HEADWAY = 5  # minutes between trains where the data has first/last trains but no timetable
LOCK = threading.Lock()
NET = None


class Net:
	"""The metro network of Metro.sql: stations, nodes, edges, walks, timetables and rates."""

	def __init__(self, path):
		db = sqlite3.connect(':memory:')
		with open(path, encoding='utf-8') as f:
			db.executescript(f.read())
		db.row_factory = sqlite3.Row
		q = lambda sql, *a: db.execute(sql, a).fetchall()
		self.st = {r['stationId']: dict(r) for r in q('SELECT * FROM STATIONS')}
		self.byjp = {}
		for s in self.st.values():
			self.byjp.setdefault((s['name_jp'] or '').strip(), s['stationId'])
		self.nodes = {r['nodeId']: dict(r) for r in q('SELECT * FROM NODES')}
		self.lines = {r['lineId']: dict(r) for r in q('SELECT * FROM LINES')}
		self.dests = {r['destId']: r['destName'] for r in q('SELECT * FROM DESTINATIONS')}
		self.lsd = {(r['nodeId'], r['nextNodeId']): dict(r) for r in q('SELECT * FROM LINESTATIONDEST')}
		self.adj = {n: [] for n in self.nodes}
		for r in q('SELECT * FROM EDGES'):
			a, b = r['startNodeId'], r['endNodeId']
			if a in self.nodes and b in self.nodes:
				same = self.nodes[a]['lineId'] == self.nodes[b]['lineId'] and not r['isTransfer']
				kind = 'ride' if same else ('change' if self.nodes[a]['stationId'] == self.nodes[b]['stationId'] else 'walk')
				self.adj[a].append((b, r['time'], kind))
		ofst = {}
		for n in self.nodes.values():
			ofst.setdefault(n['stationId'], []).append(n['nodeId'])
		self.ofst = ofst
		for r in q('SELECT * FROM STATIONTRANSFERS'):
			for a in ofst.get(r['fromStationId'], []):
				for b in ofst.get(r['toStationId'], []):
					self.adj[a] = [e for e in self.adj[a] if e[0] != b] + [(b, r['time'], 'walk')]
		self.times = {}
		for r in q('SELECT * FROM STATIONTIMES'):
			k = {k.lower(): r[k] for k in r.keys()}
			self.times.setdefault((k['lineid'], k['stationid'], k['destid']), []).append(k)
		self.rates = {}
		for r in q('SELECT * FROM RATES'):
			self.rates[(r['stationId1'], r['stationId2'])] = self.rates[(r['stationId2'], r['stationId1'])] = (r['rate'], r['cardRate'])
		db.close()

	def path(self, a, b, xpen, banned=()):
		"""Dijkstra from any node of station a to any node of station b; cost = minutes + xpen per change/walk."""
		dist, prev, heap = {}, {}, []
		for n in self.ofst.get(a, []):
			if self.nodes[n]['lineId'] not in banned:
				dist[n] = 0
				heap.append((0, n))
		heapq.heapify(heap)
		goal = set(self.ofst.get(b, []))
		while heap:
			c, n = heapq.heappop(heap)
			if c > dist.get(n, 1e18):
				continue
			if n in goal:
				p = [n]
				while p[-1] in prev:
					p.append(prev[p[-1]][0])
				p.reverse()
				return [(p[i], p[i + 1], prev[p[i + 1]][1], prev[p[i + 1]][2]) for i in range(len(p) - 1)]
			for m, t, kind in self.adj[n]:
				if self.nodes[m]['lineId'] in banned or kind in banned:
					continue
				nc = c + t + (xpen if kind != 'ride' else 0)
				if nc < dist.get(m, 1e18):
					dist[m], prev[m] = nc, (n, t, kind)
					heapq.heappush(heap, (nc, m))
		return None

	def legs(self, path):
		"""Edges grouped into legs: ('ride', lineId, [nodes], [minutes]), ('change', t), ('walk', from, to, t)."""
		out = []
		for a, b, t, kind in path:
			if kind == 'ride':
				if out and out[-1][0] == 'ride' and out[-1][2][-1] == a:
					out[-1][2].append(b)
					out[-1][3].append(t)
				else:
					out.append(['ride', self.nodes[a]['lineId'], [a, b], [t]])
			elif kind == 'change':
				out.append(['change', t])
			else:
				out.append(['walk', self.nodes[a]['stationId'], self.nodes[b]['stationId'], t])
		return [x for i, x in enumerate(out) if x[0] != 'change' or 0 < i < len(out) - 1]

	def departure(self, lid, node, nxt, cur, day0):
		"""First train at or after minute cur (minutes from midnight of day0) on line lid from node towards nxt."""
		info = self.lsd.get((node, nxt))
		if not info:
			return cur, None
		rows = self.times.get((lid, self.nodes[node]['stationId'], info['destId']))
		best = None
		for d in (-1, 0, 1):
			base, date = d * 1440, day0 + datetime.timedelta(days=d)
			if rows:
				col = ('weekday', 'weekday', 'weekday', 'weekday', 'weekday', 'saturday', 'sunday')[date.weekday()]
				for r in rows:
					if r.get(col):
						m = int(r['arrivaltime']) // 60
						m = base + (m + 1440 if m < 180 else m)
						if m >= cur and (best is None or m < best):
							best = m
				continue
			first, last = hm(info['firstMetroTime'], 300), hm(info['lastMetroTime'], 1320)
			last += 1440 if last < 720 else 0
			if cur <= base + last:
				m = base + first if cur <= base + first else base + first + -(-(cur - base - first) // HEADWAY) * HEADWAY
				m = min(m, base + last)
				if best is None or m < best:
					best = m
		return (cur if best is None else best), info['destId']

	def simulate(self, legs, t0, day0):
		"""Timed plan from the legs, leaving at or after t0."""
		cur, plan = t0, []
		for leg in legs:
			if leg[0] == 'ride':
				lid, nodes, mins = leg[1], leg[2], leg[3]
				dep, did = self.departure(lid, nodes[0], nodes[1], cur, day0)
				ts = [dep]
				for m in mins:
					ts.append(ts[-1] + m)
				plan.append(('ride', lid, did, [self.nodes[n]['stationId'] for n in nodes], ts))
				cur = ts[-1]
			elif leg[0] == 'change':
				cur += leg[1]
			else:
				plan.append(('walk', leg[1], leg[2], cur, cur + leg[3]))
				cur += leg[3]
		return plan

	def km(self, a, b):
		s, t = self.st[a], self.st[b]
		p1, p2 = math.radians(s['stationLat']), math.radians(t['stationLat'])
		h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(t['stationLong'] - s['stationLong']) / 2) ** 2
		return 2 * 6371.0 * math.asin(math.sqrt(h))

	def fare(self, a, b, km, ic):
		r = self.rates.get((a, b))
		if r and r[0]:
			return int(r[1] if ic and r[1] else r[0])
		for lim, normal, card in ((6, 180, 178), (11, 210, 209), (19, 260, 252), (27, 300, 293), (1e9, 330, 324)):
			if km <= lim:
				return card if ic else normal

	def plans(self, a, b, t0, day0, ic, sort):
		found, seen = [], set()

		def add(legs, start):
			if not legs:
				return None
			p = self.simulate(legs, start, day0)
			while True:
				later = self.simulate(legs, begin(p) + 1, day0)
				if end(later) != end(p):
					break
				p = later
			key = tuple((x[0], x[1], x[2]) if x[0] == 'walk' else (x[0], x[1], x[3][0], x[3][-1]) for x in p) + (begin(p),)
			if key not in seen:
				seen.add(key)
				found.append((p, legs))
			return p
		fast = self.path(a, b, 5)
		for path in [fast, self.path(a, b, 1000), self.path(a, b, 5, {'walk'})] + [self.path(a, b, 5, {l[1]}) for l in (self.legs(fast) if fast else []) if l[0] == 'ride']:
			add(self.legs(path) if path else None, t0)
		if not found:
			return []
		lim = 2 * (min(end(p) for p, _ in found) - t0) + 15
		found = sorted((f for f in found if end(f[0]) - t0 <= lim), key=lambda f: end(f[0]))[:3]
		p, legs = next((f for f in found if any(x[0] == 'ride' for x in f[0])), found[0])
		start = begin(p)
		while len(found) < 3:
			start = begin(add(legs, start + 1))
		out = [self.summary(p, ic) for p, _ in found]
		keys = {1: lambda r: (r['fare'], r['arr']), 2: lambda r: (r['transfers'], r['arr'])}
		return sorted(out, key=keys.get(sort, lambda r: (r['arr'], -r['dep'])))

	def summary(self, p, ic):
		rides = [x for x in p if x[0] == 'ride']
		km = sum(self.km(s[i], s[i + 1]) for x in rides for s in [x[3]] for i in range(len(s) - 1))
		return {'plan': p, 'dep': begin(p), 'arr': end(p), 'ridemin': sum(x[4][-1] - x[4][0] for x in rides),
				'walkmin': sum(x[4] - x[3] for x in p if x[0] == 'walk'), 'transfers': max(len(rides) - 1, 0),
				'km': km, 'fare': self.fare(rides[0][3][0], rides[-1][3][-1], km, ic) if rides else 0}


def begin(p):
	return p[0][4][0] if p[0][0] == 'ride' else p[0][3]


def end(p):
	return p[-1][4][-1] if p[-1][0] == 'ride' else p[-1][4]


def hm(s, default):
	m = re.match(r'\s*(\d{1,2}):(\d{2})', s or '')
	return int(m.group(1)) * 60 + int(m.group(2)) if m else default


def clock(m):
	return '%02d:%02d' % (m // 60 % 24, m % 60)


def span(m):
	return ('%d時間%d分' % (m // 60, m % 60)) if m >= 60 else '%d分' % m


def esc(s):
	return html.escape(str(s))


def net():
	global NET
	with LOCK:
		if NET is None and os.path.exists(SQL):
			NET = Net(SQL)
		return NET


PAGE = ('<!DOCTYPE html>\n<html lang="ja"><head><meta charset="UTF-8"><title>%s - Yahoo!路線情報</title></head>\n'
		'<body>\n<div class="mainWrp">\n%s</div>\n</body></html>\n')


def station_html(name, times):
	lis = ''.join('<li>%s</li>' % esc(t) for t in times)
	return ('<div class="station">\n<ul class="time">%s</ul>\n<dl><dt><a href="/station/top?name=%s">%s</a></dt></dl>\n</div>\n'
			% (lis, esc(name), esc(name)))


def route_html(n, r, nw):
	p, jp = r['plan'], lambda sid: nw.st[sid]['name_jp']
	note = '乗車%d分' % r['ridemin'] + (', 徒歩%d分' % r['walkmin'] if r['walkmin'] else '')
	h = ['<div id="route%02d">\n<div class="section">\n<dl class="routeSummary"><dt>ルート%d</dt><dd><ul>\n' % (n, n),
		 '<li class="time"><span class="small">%s発→%s着</span>%s（%s）</li>\n' % (clock(r['dep']), clock(r['arr']), span(r['arr'] - r['dep']), note),
		 '<li class="transfer">乗換：<span class="mark">%d回</span></li>\n' % r['transfers'],
		 '<li class="fare"><span class="mark">￥%s</span></li>\n' % format(r['fare'], ','),
		 '<li class="distance">%.1fkm</li>\n</ul></dd></dl>\n' % r['km'],
		 '<div class="routeDetail">\n<div class="fareSection">\n<p class="fare"><span>￥%s</span></p>\n' % format(r['fare'], ',')]
	arr = None
	for i, x in enumerate(p):
		sid, leave = (x[3][0], x[4][0]) if x[0] == 'ride' else (x[1], x[3])
		h.append(station_html(jp(sid), [clock(leave) + '発'] if arr is None else [clock(arr) + '着', clock(leave) + '発']))
		if x[0] == 'walk':
			h.append('<div class="access walk">\n<ul class="info"><li><div>徒歩約%d分</div></li></ul>\n</div>\n' % (x[4] - x[3]))
			arr = x[4]
			if i + 1 == len(p):
				h.append(station_html(jp(x[2]), [clock(arr) + '着']))
			continue
		stops = ''.join('<li><dl><dt>%s</dt><dd>%s</dd></dl></li>' % (clock(t), esc(jp(s))) for s, t in zip(x[3][1:-1], x[4][1:-1]))
		direct = '・%s行' % nw.dests[x[2]] if x[2] in nw.dests else ''
		h.append('<div class="access">\n<ul class="info">\n<li class="transport"><div>%s%s<span class="num">%d駅</span></div></li>\n'
				 % (esc(nw.lines[x[1]]['lineName']), esc(direct), len(x[3]) - 1))
		h.append('<li class="stop"><ul>%s</ul></li>\n</ul>\n</div>\n' % stops if stops else '</ul>\n</div>\n')
		arr = x[4][-1]
		if i + 1 == len(p):
			h.append(station_html(jp(x[3][-1]), [clock(arr) + '着']))
	h.append('</div>\n</div>\n</div>\n</div>\n')
	return ''.join(h)


def transit_page(q):
	g = lambda k, d='': (q.get(k) or [d])[0]
	frm, to, netw = g('from').strip(), g('to').strip(), net()
	now = datetime.datetime.now(datetime.timezone(datetime.timedelta(hours=9)))
	try:
		day = datetime.date(int(g('y', now.year)), int(g('m', now.month)), int(g('d', now.day)))
		t0 = int(g('hh', now.hour)) * 60 + int(g('m1', now.minute // 10)) * 10 + int(g('m2', now.minute % 10))
		sort = int(g('s', '0'))
	except ValueError:
		day, t0, sort = now.date(), now.hour * 60 + now.minute, 0
	a, b = (netw.byjp.get(frm), netw.byjp.get(to)) if netw else (None, None)
	routes = netw.plans(a, b, t0, day, g('ticket') == 'ic', sort) if a and b and a != b else []
	title = '%s から %s' % (frm, to)
	if not routes:
		return PAGE % (esc(title), '<div class="elmError"><p>該当する経路が見つかりませんでした。駅名を確認してください。</p></div>\n')
	body = ('<div class="mdSearchResult">\n<div class="elmSearchItem"><p>%s → %s %s %s発</p></div>\n<div class="elmRouteDetail">\n'
			% (esc(frm), esc(to), day.isoformat(), clock(t0)))
	body += ''.join(route_html(i + 1, r, netw) for i, r in enumerate(routes)) + '</div>\n</div>\n'
	return PAGE % (esc(title), body)


def record(name, entry):
	os.makedirs(RECEIVED, exist_ok=True)
	with LOCK, open(os.path.join(RECEIVED, name), 'a', encoding='utf-8') as f:
		f.write(json.dumps(entry, ensure_ascii=False) + '\n')


def utf8(s):
	return s.encode('latin-1').decode('utf-8', 'replace')


class Handler(BaseHTTPRequestHandler):
	def parse_request(self):
		self.raw_requestline = re.sub(rb'[\x80-\xff]', lambda m: b'%%%02X' % m.group()[0], self.raw_requestline)
		return super().parse_request()

	def reply(self, code, body, ctype='application/json; charset=utf-8'):
		data = body.encode('utf-8')
		self.send_response(code)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		if self.command != 'HEAD':
			self.wfile.write(data)

	def form(self):
		"""Fields and files of the request body (urlencoded or multipart)."""
		n, body, ctype = int(self.headers.get('Content-Length') or 0), b'', self.headers.get('Content-Type', '')
		if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
			while True:
				size = int(self.rfile.readline().split(b';')[0], 16)
				body += self.rfile.read(size + 2)[:size]
				if not size:
					break
		elif n:
			body = self.rfile.read(n)
		fields, files = {}, []
		if ctype.startswith('multipart/'):
			msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
			for part in msg.iter_parts():
				name, data = part.get_param('name', header='content-disposition'), part.get_payload(decode=True) or b''
				if part.get_filename() is not None:
					os.makedirs(os.path.join(RECEIVED, 'files'), exist_ok=True)
					fn = '%s_%s' % (datetime.datetime.now().strftime('%Y%m%d%H%M%S%f'), re.sub(r'[^\w.-]', '_', os.path.basename(part.get_filename())) or 'upload')
					with open(os.path.join(RECEIVED, 'files', fn), 'wb') as f:
						f.write(data)
					files.append({'field': name, 'filename': part.get_filename(), 'saved': 'files/' + fn, 'bytes': len(data)})
				else:
					fields.setdefault(name, []).append(data.decode(part.get_content_charset() or 'utf-8', 'replace'))
		elif body:
			fields = {k: [utf8(x) for x in v] for k, v in parse_qs(body.decode('latin-1'), keep_blank_values=True, encoding='latin-1').items()}
		return fields, files

	def handle_any(self):
		host = (self.headers.get('Host') or '').split(':')[0].lower()
		u = urlsplit(self.path)
		q = {utf8(k): [utf8(x) for x in v] for k, v in parse_qs(u.query, keep_blank_values=True, encoding='latin-1').items()}
		path = utf8(u.path)
		stamp = datetime.datetime.now().isoformat(timespec='seconds')
		if host == 'transit.yahoo.co.jp' and path == '/search/result':
			return self.reply(200, transit_page(q), 'text/html; charset=UTF-8')
		if host == 'service.metroapp.example' and path.startswith('/commentsvcs/'):
			fields, files = self.form()
			record('feedback.jsonl', {'time': stamp, 'method': self.command, 'path': path, 'query': q, 'fields': fields, 'files': files})
			return self.reply(200, '{"status":"OK"}')
		if host == 'b2b.metroapp.example' and path.startswith('/apis/tokyo/updatebaiduid/'):
			fields = self.form()[0]
			record('push.jsonl', {'time': stamp, 'method': self.command, 'path': path, 'query': q, 'fields': fields})
			return self.reply(200, '{"status":"OK"}')
		if host == 'launch.example' and path == '/businesssvcs/launchscreen':
			return self.reply(200, json.dumps({'status': 'OK', 'modified': (q.get('modified') or ['0'])[0]}, separators=(',', ':')))
		self.reply(404, 'Not Found', 'text/plain; charset=utf-8')

	do_GET = do_POST = do_HEAD = handle_any


def serve(port, context=None):
	srv = ThreadingHTTPServer(('127.0.0.1', port), Handler)
	if context:
		srv.socket = context.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
	threading.Thread(target=srv.serve_forever, daemon=True).start()


if __name__ == '__main__':
	ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	ctx.load_cert_chain(sys.argv[2], sys.argv[3])
	net()
	serve(80)
	serve(443, ctx)
	threading.Event().wait()
