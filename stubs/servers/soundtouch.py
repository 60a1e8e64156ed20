# Stand-in for a Bose SoundTouch speaker (a device): XML API on <ip>:8090, UPnP AVTransport on <ip>:8091, mDNS and SSDP on loopback.
import argparse
import json
import os
import socket
import struct
import subprocess
import tempfile
import threading
import time
import urllib.request
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr

AVT = 'urn:schemas-upnp-org:service:AVTransport:1'
RENDERER = 'urn:schemas-upnp-org:device:MediaRenderer:1'
ACTIONS = {'SetAVTransportURI': (['InstanceID', 'CurrentURI', 'CurrentURIMetaData'], []),
           'Play': (['InstanceID', 'Speed'], []), 'Pause': (['InstanceID'], []), 'Stop': (['InstanceID'], []),
           'Seek': (['InstanceID', 'Unit', 'Target'], []),
           'GetTransportInfo': (['InstanceID'], ['CurrentTransportState', 'CurrentTransportStatus', 'CurrentSpeed']),
           'GetPositionInfo': (['InstanceID'], ['Track', 'TrackDuration', 'TrackMetaData', 'TrackURI', 'RelTime',
                                                'AbsTime', 'RelCount', 'AbsCount'])}
UPNP_STATES = {'PLAY_STATE': 'PLAYING', 'PAUSE_STATE': 'PAUSED_PLAYBACK', 'STOP_STATE': 'STOPPED',
               'BUFFERING_STATE': 'TRANSITIONING', None: 'NO_MEDIA_PRESENT'}


def hms(sec):
    sec = int(sec or 0)
    return '%d:%02d:%02d' % (sec // 3600, sec // 60 % 60, sec % 60)


def child(elem, name):
    for e in elem.iter():
        if e.tag == name or e.tag.endswith('}' + name):
            return e
    return None


class Speaker:
    def __init__(self, a):
        self.ip, self.name, self.id, self.type = a.ip, a.name, a.id, 'SoundTouch 20'
        self.bass_ok, self.refuse_seek = not a.no_bass, a.refuse_seek
        self.lock = threading.RLock()
        self.source, self.last_source = 'STANDBY', 'INVALID_SOURCE'
        self.uri, self.meta, self.status, self.error = '', '', 'STOP_STATE', ''
        self.loaded, self.fetching, self.duration, self.gen = False, False, None, 0
        self.pos, self.t0 = 0.0, None
        self.volume, self.mute, self.bass = 30, False, 0
        self.zone = None

    # playback: status is what was asked (PLAY/PAUSE/STOP); position runs only while asked to play and loaded
    def position(self):
        with self.lock:
            if self.t0 is None:
                return self.pos
            p = self.pos + time.time() - self.t0
            if self.duration is not None and p >= self.duration:
                self.pos, self.t0, self.status = 0.0, None, 'STOP_STATE'
                return 0.0
            return p

    def freeze(self):
        self.pos, self.t0 = self.position(), None

    def run(self):
        if self.status == 'PLAY_STATE' and self.loaded and self.t0 is None:
            self.t0 = time.time()

    def play_status(self):
        if self.source == 'STANDBY' or not self.uri:
            return None
        if self.error:
            return 'STOP_STATE'
        if self.status == 'PLAY_STATE' and not self.loaded:
            return 'BUFFERING_STATE'
        return self.status

    def set_uri(self, uri, meta):
        with self.lock:
            self.uri, self.meta, self.source, self.status = uri, meta, 'UPNP', 'PLAY_STATE'
            self.pos, self.t0 = 0.0, None
            self.start_fetch()

    def start_fetch(self):
        self.gen += 1
        self.loaded, self.fetching, self.duration, self.error = False, True, None, ''
        threading.Thread(target=self.fetch, args=(self.gen, self.uri), daemon=True).start()

    def fetch(self, gen, uri):
        path = None
        try:
            with urllib.request.urlopen(uri, timeout=30) as r, tempfile.NamedTemporaryFile(delete=False) as f:
                path = f.name
                while True:
                    chunk = r.read(65536)
                    if not chunk:
                        break
                    f.write(chunk)
            out = subprocess.run(['ffprobe', '-v', 'error', '-show_entries', 'format=duration', '-of', 'csv=p=0', path],
                                 capture_output=True, text=True, timeout=30)
            duration = float(out.stdout.strip())
            error = ''
        except Exception as e:
            duration, error = None, 'cannot play %s: %s' % (uri, e)
        finally:
            if path:
                os.unlink(path)
        with self.lock:
            if gen != self.gen:
                return
            self.fetching, self.duration, self.error, self.loaded = False, duration, error, not error
            if error:
                print(self.name + ': ' + error, flush=True)
                self.status = 'STOP_STATE'
            self.run()

    def play(self):
        with self.lock:
            if self.source == 'STANDBY' or not self.uri:
                return
            self.status = 'PLAY_STATE'
            if self.error and not self.fetching:
                self.start_fetch()
            self.run()

    def pause(self):
        with self.lock:
            if self.status == 'PLAY_STATE':
                self.freeze()
                self.status = 'PAUSE_STATE'

    def stop(self):
        with self.lock:
            self.freeze()
            self.pos, self.status = 0.0, 'STOP_STATE'

    def seek(self, target):
        with self.lock:
            h, m, s = target.split(':')
            sec = int(h) * 3600 + int(m) * 60 + float(s)
            if self.refuse_seek or not self.uri:
                return 710
            if self.duration is not None and sec > self.duration:
                return 711
            self.freeze()
            self.pos = sec
            self.run()
            return 0

    def power(self):
        with self.lock:
            if self.source == 'STANDBY':
                self.source = self.last_source
            else:
                self.pause()
                self.last_source, self.source = self.source, 'STANDBY'

    def playback(self):
        z = self.zone
        if z and z['master'] != self.id:
            try:
                with urllib.request.urlopen('http://%s:8090/standin/state' % z['masterIp'], timeout=1) as r:
                    s = json.load(r)
                return {k: s[k] for k in ('source', 'playStatus', 'position', 'duration', 'uri', 'error')}
            except Exception:
                pass
        with self.lock:
            pos = round(self.position(), 3)
            return {'source': self.source, 'playStatus': self.play_status(), 'position': pos,
                    'duration': self.duration, 'uri': self.uri, 'error': self.error}

    def state(self):
        s = self.playback()
        s.update(name=self.name, id=self.id, ip=self.ip, type=self.type, volume=self.volume, mute=self.mute,
                 bass=self.bass, bassAvailable=self.bass_ok, zone=self.zone, group=None)
        return s

    def set_zone(self, body):
        z = ET.fromstring(body)
        master = z.get('master', '')
        members = [{'ip': m.get('ipaddress', ''), 'id': (m.text or '').strip()} for m in z.iter('member')]
        with self.lock:
            if master == self.id:
                old = self.zone['members'] if self.zone else []
                self.zone = {'master': self.id, 'masterIp': self.ip, 'members': members} if members else None
                threading.Thread(target=self.tell_members, args=(old + members, members), daemon=True).start()
            elif any(m['id'] == self.id or m['ip'] == self.ip for m in members):
                self.zone = {'master': master, 'masterIp': z.get('senderIPAddress', ''), 'members': members}
            else:
                self.zone = None

    def tell_members(self, everyone, members):
        xml = '<zone master=%s senderIPAddress=%s>%s</zone>' % (quoteattr(self.id), quoteattr(self.ip), ''.join(
            '<member ipaddress=%s>%s</member>' % (quoteattr(m['ip']), escape(m['id'])) for m in members))
        for ip in {m['ip'] for m in everyone} - {self.ip}:
            try:
                urllib.request.urlopen(urllib.request.Request('http://%s:8090/setZone' % ip, xml.encode(),
                                                              {'Content-Type': 'text/xml'}), timeout=2).close()
            except Exception as e:
                print('%s: zone not passed to %s: %s' % (self.name, ip, e), flush=True)


class Handler(BaseHTTPRequestHandler):
    sp = None

    def log_message(self, *args):
        pass

    def reply(self, body, code=200, ctype='text/xml; charset=utf-8'):
        data = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')

    def error(self, code, name):
        self.reply('<?xml version="1.0" encoding="UTF-8" ?><errors deviceID="%s"><error value="%d" name="%s" '
                   'severity="Unknown">%s</error></errors>' % (self.sp.id, code, name, name), code if code < 600 else 400)


class XmlApi(Handler):
    def status(self, path):
        self.reply('<?xml version="1.0" encoding="UTF-8" ?><status>%s</status>' % path)

    def do_GET(self):
        sp, p, d = self.sp, self.path, 'deviceID="%s"' % self.sp.id
        if p == '/info':
            self.reply('<?xml version="1.0" encoding="UTF-8" ?><info %s><name>%s</name><type>%s</type>'
                       '<networkInfo type="SCM"><macAddress>%s</macAddress><ipAddress>%s</ipAddress></networkInfo>'
                       '</info>' % (d, escape(sp.name), sp.type, sp.id, sp.ip))
        elif p == '/bassCapabilities':
            self.reply('<?xml version="1.0" encoding="UTF-8" ?><bassCapabilities %s><bassAvailable>%s</bassAvailable>'
                       '<bassMin>-9</bassMin><bassMax>0</bassMax><bassDefault>0</bassDefault></bassCapabilities>'
                       % (d, 'true' if sp.bass_ok else 'false'))
        elif p == '/bass' and sp.bass_ok:
            self.reply('<?xml version="1.0" encoding="UTF-8" ?><bass %s><targetbass>%d</targetbass>'
                       '<actualbass>%d</actualbass></bass>' % (d, sp.bass, sp.bass))
        elif p == '/volume':
            self.reply('<?xml version="1.0" encoding="UTF-8" ?><volume %s><targetvolume>%d</targetvolume><actualvolume>'
                       '%d</actualvolume><muteenabled>%s</muteenabled></volume>'
                       % (d, sp.volume, sp.volume, 'true' if sp.mute else 'false'))
        elif p == '/now_playing':
            s = sp.playback()
            src, item = s['source'], '<ContentItem source="%s" isPresetable="false" />' % s['source']
            if s['playStatus']:
                item = ('<ContentItem source="UPNP" location=%s isPresetable="false"><itemName>%s</itemName>'
                        '</ContentItem><track>%s</track><time total="%d">%d</time><playStatus>%s</playStatus>'
                        % (quoteattr(s['uri']), escape(s['uri']), escape(s['uri'].rsplit('/', 1)[-1]),
                           s['duration'] or 0, s['position'], s['playStatus']))
            self.reply('<?xml version="1.0" encoding="UTF-8" ?><nowPlaying %s source="%s">%s</nowPlaying>' % (d, src, item))
        elif p == '/getZone':
            z = sp.zone
            self.reply('<?xml version="1.0" encoding="UTF-8" ?>' + ('<zone />' if not z else '<zone master=%s '
                       'senderIPAddress=%s>%s</zone>' % (quoteattr(z['master']), quoteattr(z['masterIp']), ''.join(
                           '<member ipaddress=%s>%s</member>' % (quoteattr(m['ip']), escape(m['id'])) for m in z['members']))))
        elif p == '/getGroup':
            self.reply('<?xml version="1.0" encoding="UTF-8" ?><group />')
        elif p == '/standin/state':
            self.reply(json.dumps(sp.state()), ctype='application/json')
        else:
            self.error(404, 'HTTP_STATUS_NOT_FOUND')

    def do_POST(self):
        sp, p = self.sp, self.path
        try:
            body = self.body()
            x = ET.fromstring(body)
            if p == '/key':
                key = (x.text or '').strip()
                actions = {'PLAY': sp.play, 'PAUSE': sp.pause, 'POWER': sp.power, 'STOP': sp.stop}
                if key != 'MUTE' and key not in actions:
                    return self.error(1005, 'UNSUPPORTED_KEY')
                if x.get('state') == 'press' and key == 'MUTE':
                    sp.mute = not sp.mute
                elif x.get('state') == 'press':
                    actions[key]()
            elif p == '/volume' and x.tag == 'volume':
                sp.volume = max(0, min(100, int(x.text)))
            elif p == '/bass' and x.tag == 'bass' and sp.bass_ok:
                sp.bass = max(-9, min(0, int(x.text)))
            elif p == '/setZone' and x.tag == 'zone':
                sp.set_zone(body)
            else:
                return self.error(404, 'HTTP_STATUS_NOT_FOUND')
        except (ET.ParseError, ValueError, TypeError):
            return self.error(1019, 'CLIENT_XML_ERROR')
        self.status(p)


class Upnp(Handler):
    def do_GET(self):
        sp = self.sp
        if self.path == '/desc.xml':
            self.reply('<?xml version="1.0" encoding="UTF-8"?><root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion>'
                       '<major>1</major><minor>0</minor></specVersion><device><deviceType>%s</deviceType><friendlyName>'
                       '%s</friendlyName><manufacturer>Bose Corporation</manufacturer><manufacturerURL>'
                       'http://www.bose.com</manufacturerURL><modelDescription>Bose SoundTouch</modelDescription>'
                       '<modelName>%s</modelName><modelNumber>1</modelNumber><serialNumber>%s</serialNumber>'
                       '<UDN>uuid:BO5EBO5E-F00D-F00D-FEED-%s</UDN><serviceList><service><serviceType>%s</serviceType>'
                       '<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport/scpd.xml'
                       '</SCPDURL><controlURL>/AVTransport/Control</controlURL><eventSubURL>/AVTransport/Event'
                       '</eventSubURL></service></serviceList></device></root>'
                       % (RENDERER, escape(sp.name), sp.type, sp.id, sp.id, AVT))
        elif self.path == '/AVTransport/scpd.xml':
            acts = ''.join('<action><name>%s</name><argumentList>%s</argumentList></action>' % (n, ''.join(
                '<argument><name>%s</name><direction>%s</direction><relatedStateVariable>A_ARG_TYPE_%s'
                '</relatedStateVariable></argument>' % (a, d, a) for d, args in (('in', i), ('out', o)) for a in args))
                for n, (i, o) in ACTIONS.items())
            names = sorted({a for i, o in ACTIONS.values() for a in i + o})
            self.reply('<?xml version="1.0" encoding="UTF-8"?><scpd xmlns="urn:schemas-upnp-org:service-1-0"><specVersion>'
                       '<major>1</major><minor>0</minor></specVersion><actionList>%s</actionList><serviceStateTable>%s'
                       '</serviceStateTable></scpd>' % (acts, ''.join('<stateVariable sendEvents="no"><name>A_ARG_TYPE_%s'
                                                        '</name><dataType>string</dataType></stateVariable>' % n for n in names)))
        else:
            self.error(404, 'HTTP_STATUS_NOT_FOUND')

    def fault(self, code, text):
        self.reply('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><s:Fault>'
                   '<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns='
                   '"urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode><errorDescription>%s</errorDescription>'
                   '</UPnPError></detail></s:Fault></s:Body></s:Envelope>' % (code, text), 500)

    def do_POST(self):
        sp = self.sp
        action = self.headers.get('SOAPACTION', '').strip('"').rsplit('#', 1)[-1]
        if self.path != '/AVTransport/Control' or action not in ACTIONS:
            return self.fault(401, 'Invalid Action')
        try:
            env = ET.fromstring(self.body())
            args = {n: (child(env, n).text or '') if child(env, n) is not None else '' for n in ACTIONS[action][0]}
        except ET.ParseError:
            return self.fault(402, 'Invalid Args')
        out = {}
        if action == 'SetAVTransportURI':
            sp.set_uri(args['CurrentURI'], args['CurrentURIMetaData'])
        elif action == 'Seek':
            if args['Unit'] != 'REL_TIME':
                return self.fault(710, 'Seek mode not supported')
            try:
                err = sp.seek(args['Target'])
            except ValueError:
                return self.fault(711, 'Illegal seek target')
            if err:
                return self.fault(err, 'Seek mode not supported' if err == 710 else 'Illegal seek target')
        elif action in ('Play', 'Pause', 'Stop'):
            getattr(sp, action.lower())()
        else:
            s = sp.playback()
            out = {'CurrentTransportState': UPNP_STATES[s['playStatus']], 'CurrentTransportStatus':
                   'ERROR_OCCURRED' if s['error'] else 'OK', 'CurrentSpeed': '1', 'Track': '1' if s['uri'] else '0',
                   'TrackDuration': hms(s['duration']), 'TrackMetaData': sp.meta, 'TrackURI': s['uri'],
                   'RelTime': hms(s['position']), 'AbsTime': hms(s['position']), 'RelCount': '0', 'AbsCount': '0'}
        self.reply('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle='
                   '"http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:%sResponse xmlns:u="%s">%s</u:%sResponse>'
                   '</s:Body></s:Envelope>' % (action, AVT, ''.join('<%s>%s</%s>' % (k, escape(out[k]), k)
                                                                   for k in ACTIONS[action][1]), action))


def mcast_socket(group, port):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEPORT, 1)
    s.bind((group, port))
    s.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, socket.inet_aton(group) + socket.inet_aton('127.0.0.1'))
    s.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_IF, socket.inet_aton('127.0.0.1'))
    s.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_LOOP, 1)
    return s


def ssdp(sp):
    s = mcast_socket('239.255.255.250', 1900)
    out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    out.bind((sp.ip, 0))
    udn = 'uuid:BO5EBO5E-F00D-F00D-FEED-' + sp.id
    targets = ['upnp:rootdevice', udn, RENDERER, AVT]
    while True:
        data, src = s.recvfrom(4096)
        lines = data.decode('utf-8', 'replace').split('\r\n')
        if not lines[0].startswith('M-SEARCH'):
            continue
        h = {k.strip().upper(): v.strip() for k, _, v in (l.partition(':') for l in lines[1:] if ':' in l)}
        st = h.get('ST', '')
        sts = targets if st == 'ssdp:all' else [t for t in targets if t == st or (
            t == RENDERER and st.startswith('urn:schemas-upnp-org:device:MediaRenderer:'))]
        for t in sts:
            usn = udn if t == udn else udn + '::' + t
            out.sendto(('HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://%s:8091/desc.xml\r\n'
                        'SERVER: Linux UPnP/1.0 SoundTouch/1.0\r\nST: %s\r\nUSN: %s\r\n\r\n'
                        % (sp.ip, st if t == RENDERER and st != 'ssdp:all' else t, usn)).encode(), src)


def dns_name(data, off):
    labels, jumped, end = [], False, off
    while True:
        n = data[off]
        if n >= 0xc0:
            if not jumped:
                end = off + 2
            off, jumped = ((n & 0x3f) << 8) | data[off + 1], True
        elif n == 0:
            return '.'.join(labels).lower(), (end if jumped else off + 1)
        else:
            labels.append(data[off + 1:off + 1 + n].decode('utf-8', 'replace'))
            off += n + 1


def enc_name(name):
    return b''.join(bytes([len(l)]) + l for l in (x.encode() for x in name.split('.'))) + b'\0'


def mdns(sp):
    s = mcast_socket('224.0.0.251', 5353)
    svc = '_soundtouch._tcp.local'
    inst, host = sp.name + '.' + svc, sp.id + '.local'
    txt = b''.join(bytes([len(t)]) + t for t in (
        b'DESCRIPTION=SoundTouch', b'MAC=' + sp.id.encode(), b'MANUFACTURER=Bose Corporation', b'MODEL=SoundTouch'))
    recs = {(svc, 12): (svc, enc_name(inst), 4500), (inst.lower(), 33): (inst, struct.pack('!HHH', 0, 0, 8090) +
            enc_name(host), 120), (inst.lower(), 16): (inst, txt, 4500), (host.lower(), 1): (host, socket.inet_aton(sp.ip), 120)}
    extra = {12: [(inst.lower(), 33), (inst.lower(), 16), (host.lower(), 1)], 33: [(host.lower(), 1)]}
    while True:
        data, src = s.recvfrom(9000)
        try:
            qid, flags, qd = struct.unpack('!HHH', data[:6])
            off, unicast, ans = 12, False, []
            for _ in range(qd):
                name, off = dns_name(data, off)
                qtype, qclass = struct.unpack('!HH', data[off:off + 4])
                off += 4
                unicast |= bool(qclass & 0x8000)
                ans += [k for k in recs if k[0] == name and qtype in (k[1], 255) and k not in ans]
        except Exception:
            continue
        if flags & 0x8000 or not ans:
            continue
        adds = list(dict.fromkeys(k for a in ans for k in extra.get(a[1], []) if k not in ans))
        legacy = src[1] != 5353
        rr = b''.join(enc_name(recs[k][0]) + struct.pack('!HHIH', k[1], 1 if k[1] == 12 or legacy else 0x8001,
                                                           recs[k][2], len(recs[k][1])) + recs[k][1] for k in ans + adds)
        head = struct.pack('!HHHHHH', qid if legacy else 0, 0x8400, qd if legacy else 0, len(ans), 0, len(adds))
        s.sendto(head + (data[12:off] if legacy else b'') + rr, src if legacy or unicast else ('224.0.0.251', 5353))


def main():
    ap = argparse.ArgumentParser(description='SoundTouch speaker stand-in')
    ap.add_argument('--ip', default='127.0.0.2')
    ap.add_argument('--name', default='SoundTouch')
    ap.add_argument('--id')
    ap.add_argument('--no-bass', action='store_true')
    ap.add_argument('--refuse-seek', action='store_true')
    a = ap.parse_args()
    a.id = a.id or 'A0F6FD%06X' % (int.from_bytes(socket.inet_aton(a.ip), 'big') & 0xffffff)
    sp = Speaker(a)
    for port, cls in ((8090, XmlApi), (8091, Upnp)):
        handler = type(cls.__name__, (cls,), {'sp': sp})
        threading.Thread(target=ThreadingHTTPServer((a.ip, port), handler).serve_forever, daemon=True).start()
    threading.Thread(target=ssdp, args=(sp,), daemon=True).start()
    threading.Thread(target=mdns, args=(sp,), daemon=True).start()
    print('SoundTouch stand-in %s (%s) on %s:8090/8091' % (a.name, a.id, a.ip), flush=True)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
