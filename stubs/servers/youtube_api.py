# Stand-in for the YouTube Data API v3, channel feed, suggestions, key list and notice: answers computed from catalogue.json.
import argparse
import base64
import json
import os
import re
import struct
import subprocess
import threading
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape, quoteattr

KEYS = ['standin-key-1', 'standin-key-2']
NOW = datetime.now(timezone.utc).replace(microsecond=0)
STOP = {'with', 'from', 'your', 'this', 'that', 'first'}


class ApiError(Exception):
    def __init__(self, code, reason, message):
        super().__init__(message)
        self.code, self.reason, self.message = code, reason, message


def seconds(iso):
    m = re.fullmatch(r'PT(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?', iso)
    return sum(int(x or 0) * f for x, f in zip(m.groups(), (3600, 60, 1)))


def load(path):
    with open(path, encoding='utf-8') as f:
        cat = json.load(f)
    for v in cat['videos']:
        v.update(published=NOW - timedelta(hours=v['ageHours']), seconds=seconds(v['duration']), kind='video')
    for x in cat['channels'] + cat['playlists']:
        x['published'] = NOW - timedelta(days=x['ageDays'])
    for c in cat['channels']:
        c.update(kind='channel', channel=c['id'], uploads=sorted(
            (v for v in cat['videos'] if v['channel'] == c['id']), key=lambda v: v['published'], reverse=True))
    for p in cat['playlists']:
        p['kind'] = 'playlist'
    return cat


def when(d, feed=False):
    return d.strftime('%Y-%m-%dT%H:%M:%S') + ('+00:00' if feed else 'Z')


def parse_time(s):
    m = re.fullmatch(r'(\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d)(\.\d+)?(Z|([+-])(\d\d):?(\d\d))', s)
    if not m:
        raise ApiError(400, 'invalidPublishedAfter', 'Invalid value for publishedAfter: ' + s)
    t = datetime.strptime(m.group(1), '%Y-%m-%dT%H:%M:%S').replace(tzinfo=timezone.utc)
    if m.group(3) != 'Z':
        t -= (1 if m.group(4) == '+' else -1) * timedelta(hours=int(m.group(5)), minutes=int(m.group(6)))
    return t


def token(offset, back=False):
    n, var = offset, b''
    while True:
        var += bytes([(n & 0x7f) | (0x80 if n > 0x7f else 0)])
        n >>= 7
        if not n:
            break
    return base64.urlsafe_b64encode(b'\x08' + var + (b'\x10\x01' if back else b'\x10\x00')).decode().rstrip('=')


def untoken(t):
    try:
        raw = base64.urlsafe_b64decode(t + '=' * (-len(t) % 4))
        offset, shift, i = 0, 0, 1
        while raw[0] == 8:
            offset |= (raw[i] & 0x7f) << shift
            shift, i = shift + 7, i + 1
            if not raw[i - 1] & 0x80:
                return offset
    except Exception:
        pass
    raise ApiError(400, 'invalidPageToken', 'The request specifies an invalid page token.')


def page(items, q, body):
    try:
        size = int(q.get('maxResults', 5))
        assert 0 <= size <= 50
    except (ValueError, AssertionError):
        raise ApiError(400, 'invalidParameter', 'Invalid value for maxResults')
    start = untoken(q['pageToken']) if q.get('pageToken') else 0
    if start + size < len(items):
        body['nextPageToken'] = token(start + size)
    if start > 0:
        body['prevPageToken'] = token(max(0, start - size), True)
    body['pageInfo'] = {'totalResults': len(items), 'resultsPerPage': size}
    return items[start:start + size]


class Api:
    def __init__(self, cat):
        self.cat = cat
        self.V = {v['id']: v for v in cat['videos']}
        self.C = {c['id']: c for c in cat['channels']}
        self.P = {p['id']: p for p in cat['playlists']}

    def views(self, x):
        return int(x['viewCount']) if x['kind'] == 'video' else sum(
            int(self.V[v]['viewCount'] if x['kind'] == 'playlist' else v['viewCount']) for v in x.get('videos', x.get('uploads', [])))

    def thumbs(self, img, base, video=None):
        sizes = [('default', 120, 90), ('medium', 320, 180), ('high', 480, 360)]
        if video:
            sizes += [('standard', 640, 480)] + ([('maxres', 1280, 720)] if video['definition'] == 'hd' else [])
        return {n: {'url': '%simg/%s.png' % (base, img), 'width': w, 'height': h} for n, w, h in sizes}

    def snippet(self, x, base, full=False):
        img = x['videos'][0] if x['kind'] == 'playlist' and x['videos'] else x['id']
        s = {'publishedAt': when(x['published']), 'channelId': x['channel'], 'title': x['title'],
             'description': x['description'], 'thumbnails': self.thumbs(img, base, x if full else None),
             'channelTitle': self.C[x['channel']]['title'], 'liveBroadcastContent': 'none'}
        if full:
            s.update(categoryId='10', localized={'title': x['title'], 'description': x['description']})
        return s

    def search(self, q, base):
        types = q.get('type', 'video,channel,playlist').split(',')
        related = q.get('relatedToVideoId')
        if any(t not in ('video', 'channel', 'playlist') for t in types):
            raise ApiError(400, 'invalidSearchFilter', 'Invalid type')
        if (related or q.get('videoDuration', 'any') != 'any' or q.get('videoDefinition', 'any') != 'any') and types != ['video']:
            raise ApiError(400, 'invalidSearchFilter', 'The request contains an invalid combination of search filters '
                                                       'and/or restrictions. Set the type parameter to video.')
        if q.get('videoDuration', 'any') not in ('any', 'short', 'medium', 'long') or \
                q.get('videoDefinition', 'any') not in ('any', 'high', 'standard'):
            raise ApiError(400, 'invalidParameter', 'Invalid value for videoDuration or videoDefinition')
        terms = q.get('q', '').lower().split()
        pool = [x for t in types for x in {'video': self.cat['videos'], 'channel': self.cat['channels'],
                                           'playlist': self.cat['playlists']}[t]]
        scored = []
        for x in pool:
            title, text = x['title'].lower(), (x['title'] + ' ' + x['description']).lower()
            if not all(t in text for t in terms):
                continue
            score = sum(title.count(t) * 3 + text.count(t) for t in terms)
            if related:
                r = self.V.get(related)
                shared = len(words(x['title']) & words(r['title'])) if r else 0
                if not r or x is r or not (shared or x['channel'] == r['channel']):
                    continue
                score += shared * 2 + (x['channel'] == r['channel'])
            scored.append((score, x))
        after = parse_time(q['publishedAfter']) if q.get('publishedAfter') else None
        scored = [(s, x) for s, x in scored if self.keep(x, q, after)]
        order = q.get('order', 'relevance')
        keys = {'relevance': lambda e: (-e[0], -self.views(e[1])), 'date': lambda e: -e[1]['published'].timestamp(),
                'viewCount': lambda e: -self.views(e[1]), 'title': lambda e: e[1]['title'].lower(),
                'rating': lambda e: -int(e[1].get('likeCount', 0)),
                'videoCount': lambda e: -len(e[1].get('uploads', []))}
        if order not in keys:
            raise ApiError(400, 'invalidParameter', 'Invalid value for order: ' + order)
        body = {'kind': 'youtube#searchListResponse', 'regionCode': q.get('regionCode', 'US')}
        parts = self.parts(q)
        body['items'] = [dict({'kind': 'youtube#searchResult', 'id': {
            'kind': 'youtube#' + x['kind'], x['kind'] + 'Id': x['id']}}, **({'snippet': dict(
                self.snippet(x, base), publishTime=when(x['published']))} if 'snippet' in parts else {}))
            for _, x in page(sorted(scored, key=keys[order]), q, body)]
        return body

    def keep(self, x, q, after):
        if after and x['published'] <= after:
            return False
        if x['kind'] != 'video':
            return True
        d, s = q.get('videoDuration', 'any'), x['seconds']
        if d == 'short' and s >= 240 or d == 'medium' and not 240 <= s <= 1200 or d == 'long' and s <= 1200:
            return False
        return q.get('videoDefinition', 'any') in ('any', {'hd': 'high', 'sd': 'standard'}[x['definition']])

    def parts(self, q):
        if not q.get('part'):
            raise ApiError(400, 'required', "No filter selected. Expected one of: part")
        return q['part'].split(',')

    def ids(self, q, table):
        if 'id' not in q:
            raise ApiError(400, 'missingRequiredParameter', 'No filter selected. Expected one of: id')
        return [table[i] for i in dict.fromkeys(q['id'].split(',')) if i in table]

    def videos(self, q, base):
        parts = self.parts(q)
        body = {'kind': 'youtube#videoListResponse'}
        if q.get('chart') == 'mostPopular':
            found = page(sorted(self.cat['videos'], key=lambda v: -int(v['viewCount'])), q, body)
        elif 'chart' in q:
            raise ApiError(400, 'invalidChart', 'Invalid chart')
        else:
            found = self.ids(q, self.V)
            body['pageInfo'] = {'totalResults': len(found), 'resultsPerPage': len(found)}
        body['items'] = [self.item(v, parts, base, {
            'snippet': lambda: self.snippet(v, base, True),
            'contentDetails': lambda: {'duration': v['duration'], 'dimension': '2d', 'definition': v['definition'],
                                       'caption': 'false', 'licensedContent': False, 'contentRating': {},
                                       'projection': 'rectangular'},
            'statistics': lambda: {'viewCount': v['viewCount'], 'likeCount': v['likeCount'], 'favoriteCount': '0'}})
            for v in found]
        return body

    def item(self, x, parts, base, makers):
        it = {'kind': 'youtube#' + x['kind'], 'id': x['id']}
        it.update({p: makers[p]() for p in parts if p in makers})
        return it

    def playlists(self, q, base):
        parts = self.parts(q)
        found = self.ids(q, self.P)
        return {'kind': 'youtube#playlistListResponse', 'pageInfo': {'totalResults': len(found), 'resultsPerPage': len(
            found)}, 'items': [self.item(p, parts, base, {'snippet': lambda: self.snippet(p, base),
                                                          'contentDetails': lambda: {'itemCount': len(p['videos'])}})
                               for p in found]}

    def channels(self, q, base):
        parts = self.parts(q)
        found = self.ids(q, self.C)
        return {'kind': 'youtube#channelListResponse', 'pageInfo': {'totalResults': len(found), 'resultsPerPage': len(
            found)}, 'items': [self.item(c, parts, base, {
                'snippet': lambda: {'title': c['title'], 'description': c['description'],
                                    'publishedAt': when(c['published']), 'thumbnails': self.thumbs(c['id'], base)},
                'contentDetails': lambda: {'relatedPlaylists': {'likes': '', 'uploads': 'UU' + c['id'][2:]}},
                'statistics': lambda: {'viewCount': str(self.views(c)), 'subscriberCount': c['subscriberCount'],
                                       'hiddenSubscriberCount': False, 'videoCount': str(len(c['uploads']))}})
            for c in found]}

    def playlist_items(self, q, base):
        parts = self.parts(q)
        pid = q.get('playlistId', '')
        owner = self.C.get('UC' + pid[2:]) if pid.startswith('UU') else None
        p = self.P.get(pid)
        if not p and not owner:
            raise ApiError(404, 'playlistNotFound', 'The playlist identified with the playlistId parameter cannot be found.')
        vids = [v['id'] for v in owner['uploads']] if owner else p['videos']
        owner = owner or self.C[p['channel']]
        body = {'kind': 'youtube#playlistItemListResponse'}
        rows = page(list(enumerate(vids)), q, body)
        body['items'] = []
        for n, vid in rows:
            v = self.V[vid]
            body['items'].append(self.item({'kind': 'playlistItem', 'id': base64.urlsafe_b64encode(
                ('%s.%s' % (pid, vid)).encode()).decode().rstrip('=')}, parts, base, {
                'snippet': lambda: dict(self.snippet(v, base), channelId=owner['id'], channelTitle=owner['title'],
                                        playlistId=pid, position=n, videoOwnerChannelId=v['channel'],
                                        videoOwnerChannelTitle=self.C[v['channel']]['title'],
                                        resourceId={'kind': 'youtube#video', 'videoId': vid}),
                'contentDetails': lambda: {'videoId': vid, 'videoPublishedAt': when(v['published'])}}))
        return body

    def feed(self, cid, base):
        c = self.C.get(cid)
        if not c:
            return None
        link = 'https://www.youtube.com/channel/' + cid
        out = ['<?xml version="1.0" encoding="UTF-8"?>\n<feed xmlns:yt="http://www.youtube.com/xml/schemas/2015" '
               'xmlns:media="http://search.yahoo.com/mrss/" xmlns="http://www.w3.org/2005/Atom">\n'
               ' <link rel="self" href=%s/>\n <id>yt:channel:%s</id>\n <yt:channelId>%s</yt:channelId>\n'
               ' <title>%s</title>\n <author>\n  <name>%s</name>\n  <uri>%s</uri>\n </author>\n <published>%s</published>\n'
               % (quoteattr('%sfeeds/videos.xml?channel_id=%s' % (base, cid)), cid, cid, escape(c['title']),
                  escape(c['title']), link, when(c['published'], True))]
        for v in c['uploads'][:15]:
            img = '%simg/%s.png' % (base, v['id'])
            out.append(
                ' <entry>\n  <id>yt:video:%s</id>\n  <yt:videoId>%s</yt:videoId>\n  <yt:channelId>%s</yt:channelId>\n'
                '  <title>%s</title>\n  <link rel="alternate" href="https://www.youtube.com/watch?v=%s"/>\n'
                '  <author>\n   <name>%s</name>\n   <uri>%s</uri>\n  </author>\n  <published>%s</published>\n'
                '  <updated>%s</updated>\n  <media:group>\n   <media:title>%s</media:title>\n'
                '   <media:content url=%s type="video/mp4" width="320" height="180"/>\n'
                '   <media:thumbnail url=%s width="480" height="360"/>\n   <media:description>%s</media:description>\n'
                '   <media:community>\n    <media:statistics views="%s"/>\n   </media:community>\n  </media:group>\n'
                ' </entry>\n' % (v['id'], v['id'], cid, escape(v['title']), v['id'], escape(c['title']), link,
                                 when(v['published'], True), when(v['published'], True), escape(v['title']),
                                 quoteattr('%smedia/%s.mp4' % (base, v['id'])), quoteattr(img),
                                 escape(v['description']), v['viewCount']))
        return ''.join(out) + '</feed>\n'

    def suggest(self, q):
        q = q.lower().strip()
        if not q:
            return []
        titles = [x['title'].lower() for k in ('videos', 'channels', 'playlists') for x in self.cat[k]]
        ws = sorted({w for t in titles for w in re.findall(r"[\w'-]+", t)})
        found = [t for t in titles if t.startswith(q)] + [w for w in ws if w.startswith(q)] + [t for t in titles if q in t]
        return list(dict.fromkeys(found))[:8]


def words(title):
    return {w for w in re.findall(r'[a-z]+', title.lower()) if len(w) >= 4 and w not in STOP}


def png(seed):
    h = zlib.crc32(seed.encode())
    rgb = bytes([64 + (h & 0x7f), 64 + (h >> 8 & 0x7f), 64 + (h >> 16 & 0x7f)])
    w, ht = 320, 180

    def chunk(t, d):
        return struct.pack('!I', len(d)) + t + d + struct.pack('!I', zlib.crc32(t + d))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('!IIBBBBB', w, ht, 8, 2, 0, 0, 0)) + chunk(
        b'IDAT', zlib.compress((b'\x00' + rgb * w) * ht, 9)) + chunk(b'IEND', b'')


class Handler(BaseHTTPRequestHandler):
    api = media_dir = notice = None
    locks, guard = {}, threading.Lock()

    def log_message(self, *args):
        pass

    def send(self, code, data, ctype, extra=(), head=False):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(data)

    def json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode('utf-8'), 'application/json; charset=UTF-8')

    def do_HEAD(self):
        self.do_GET(True)

    def do_GET(self, head=False):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        base = 'http://%s/' % self.headers.get('Host', '127.0.0.1')
        api, path = self.api, url.path
        m = re.fullmatch(r'/youtube/v3/(search|videos|playlists|channels|playlistItems)', path)
        try:
            if m:
                if q.get('key') not in KEYS:
                    raise ApiError(400, 'keyInvalid', 'API key not valid. Please pass a valid API key.') if q.get('key') \
                        else ApiError(403, 'forbidden', 'The request is missing a valid API key.')
                self.json(getattr(api, {'playlistItems': 'playlist_items'}.get(m.group(1), m.group(1)))(q, base))
            elif path == '/feeds/videos.xml':
                xml = api.feed(q.get('channel_id', ''), base)
                self.send(200 if xml else 404, (xml or 'Not Found').encode('utf-8'),
                          'text/xml; charset=UTF-8' if xml else 'text/plain')
            elif path == '/complete/search':
                self.json([q.get('q', ''), api.suggest(q.get('q', ''))])
            elif path == '/keys':
                self.json(KEYS)
            elif path == '/notice':
                self.json({'Notice': self.notice})
            elif re.fullmatch(r'/media/[\w-]{11}\.mp4', path) and not api.V.get(path[7:-4], {'broken': 1}).get('broken'):
                self.media(api.V[path[7:-4]], head)
            elif re.fullmatch(r'/img/[\w-]+\.png', path) and path[5:-4] in {**api.V, **api.C, **api.P}:
                self.send(200, png(path[5:-4]), 'image/png', head=head)
            else:
                self.send(404, b'Not Found', 'text/plain', head=head)
        except ApiError as e:
            self.json({'error': {'code': e.code, 'message': e.message, 'errors': [
                {'message': e.message, 'domain': 'youtube.parameter', 'reason': e.reason}]}}, e.code)

    def media(self, v, head):
        path = os.path.join(self.media_dir, v['id'] + '.mp4')
        with self.guard:
            lock = self.locks.setdefault(v['id'], threading.Lock())
        with lock:
            if not os.path.exists(path):
                os.makedirs(self.media_dir, exist_ok=True)
                tmp = path + '.part.mp4'
                subprocess.run(['ffmpeg', '-v', 'error', '-y', '-f', 'lavfi', '-i', 'testsrc=size=320x180:rate=15', '-f',
                                'lavfi', '-i', 'sine=frequency=%d:sample_rate=44100' % (220 + zlib.crc32(v['id'].encode()) % 600),
                                '-t', str(v['seconds']), '-c:v', 'libx264', '-preset', 'ultrafast', '-pix_fmt', 'yuv420p',
                                '-c:a', 'aac', '-b:a', '64k', '-movflags', '+faststart', '-shortest', tmp], check=True)
                os.replace(tmp, path)
        size = os.path.getsize(path)
        rng = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', ''))
        start, end = 0, size - 1
        if rng and rng.group(1):
            start, end = int(rng.group(1)), min(int(rng.group(2) or size - 1), size - 1)
        elif rng and rng.group(2):
            start = max(0, size - int(rng.group(2)))
        if start > end:
            return self.send(416, b'', 'video/mp4', [('Content-Range', 'bytes */%d' % size)], head)
        with open(path, 'rb') as f:
            f.seek(start)
            data = f.read(end - start + 1)
        self.send(206 if rng else 200, data, 'video/mp4', [('Accept-Ranges', 'bytes')] + (
            [('Content-Range', 'bytes %d-%d/%d' % (start, end, size))] if rng else []), head)


def main():
    ap = argparse.ArgumentParser(description='YouTube Data API stand-in')
    ap.add_argument('--port', type=int, default=8099)
    ap.add_argument('--media-dir', default='/tmp/botubes-media')
    ap.add_argument('--catalogue', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'catalogue.json'))
    ap.add_argument('--notice', default='')
    a = ap.parse_args()
    Handler.api, Handler.media_dir, Handler.notice = Api(load(a.catalogue)), a.media_dir, a.notice
    print('YouTube API stand-in on http://127.0.0.1:%d/' % a.port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', a.port), Handler).serve_forever()


if __name__ == '__main__':
    main()
