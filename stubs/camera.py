#!/usr/bin/env python3
"""Camera stand-in: a small replacement for the Wi-Fi sports camera (MSTAR01 family) that the app
drives, for runs and tests on this machine. It is not the camera's firmware.

It serves the config files kept beside it (config/menu, config/strings), answers
/cgi-bin/Config.cgi (menu values, card info, mode, settings, record, capture, format, reset,
delete), builds /tmp/DCF.db from its card folder on each request, serves the card's files with
Range support and pushes status over UDP to port 49142 of the host that asked. Moving CARD_DIR
away pulls the card out (sd_status 2), putting it back inserts it (sd_status 1).

Usage: python3 stubs/camera.py PORT [CARD_DIR]   (CARD_DIR: a new temporary folder when left out)
"""
import os
import re
import socket
import sqlite3
import struct
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MENU_DIR = os.path.join(HERE, 'config', 'menu')
STRINGS_FILE = os.path.join(HERE, 'config', 'strings', 'strings')
CONFIG_PREFIX = '/customer/UI/release/assets/default/raw/'
CARD_PREFIX = '/mnt/mmc/'
MEDIA = 'DCIM/100MEDIA'
UDP_PORT = 49142
CARD_TOTAL_KIB = 1024 * 1024


def jpeg(width, height, rgb):
    """A baseline JPEG of one solid colour: DC terms only, every block alike."""
    r, g, b = rgb
    levels = (0.299 * r + 0.587 * g + 0.114 * b,
              -0.1687 * r - 0.3313 * g + 0.5 * b + 128,
              0.5 * r - 0.4187 * g - 0.0813 * b + 128)
    dcs = [int(round((v - 128) * 8)) for v in levels]

    def segment(marker, body):
        return b'\xff' + bytes([marker]) + struct.pack('>H', len(body) + 2) + body

    head = b'\xff\xd8' + segment(0xE0, b'JFIF\x00\x01\x01\x00\x00\x01\x00\x01\x00\x00')
    head += segment(0xDB, b'\x00' + b'\x01' * 64)
    # DC table: categories 0-11, four bits each; AC table: end-of-block only, code "0"
    head += segment(0xC4, b'\x00' + bytes([0, 0, 0, 12] + [0] * 12) + bytes(range(12)))
    head += segment(0xC4, b'\x10' + bytes([1] + [0] * 15) + b'\x00')
    head += segment(0xC0, b'\x08' + struct.pack('>HH', height, width) + b'\x03\x01\x11\x00\x02\x11\x00\x03\x11\x00')
    head += segment(0xDA, b'\x03\x01\x00\x02\x00\x03\x00\x00\x3f\x00')
    bits = []
    previous = [0, 0, 0]
    for _ in range((width // 8) * (height // 8)):
        for c in range(3):
            diff = dcs[c] - previous[c]
            previous[c] = dcs[c]
            size = abs(diff).bit_length()
            bits += [int(x) for x in format(size, '04b')]
            if size:
                value = diff if diff > 0 else (diff - 1) & ((1 << size) - 1)
                bits += [int(x) for x in format(value, '0%db' % size)]
            bits.append(0)
    bits += [1] * (-len(bits) % 8)
    data = bytearray()
    for i in range(0, len(bits), 8):
        byte = int(''.join(map(str, bits[i:i + 8])), 2)
        data.append(byte)
        if byte == 0xFF:
            data.append(0)
    return head + bytes(data) + b'\xff\xd9'


def mp4(size):
    """An MP4 header box followed by an empty media box: a file of the given size."""
    ftyp = struct.pack('>I', 24) + b'ftypisom' + struct.pack('>I', 512) + b'isomiso2'
    return ftyp + struct.pack('>I', size - len(ftyp)) + b'mdat' + b'\x00' * (size - len(ftyp) - 8)


def number(name):
    match = re.search(r'(\d+)\.\w+$', name)
    return int(match.group(1)) if match else 0


def read_menus():
    """Each menu file's target -> (command, values), in file order."""
    menus = {}
    for name in sorted(os.listdir(MENU_DIR)):
        target = None
        for line in open(os.path.join(MENU_DIR, name), encoding='utf-8'):
            opening = re.search(r'<menu strid="[^"]*" id="[^"]*" target="([^"]*)" command="([^"]*)">', line)
            value = re.search(r'<menu strid="[^"]*" value="([^"]*)"', line)
            if opening:
                target = opening.group(1)
                menus[target] = (opening.group(2), [])
            elif value and target:
                menus[target][1].append(value.group(1))
            elif '</menu>' in line:
                target = None
    return menus


class Camera:
    def __init__(self, card_dir):
        self.lock = threading.RLock()
        self.card_dir = card_dir
        self.menus = read_menus()
        self.reset()
        self.time = ''
        self.stream = ''
        self.recording = None
        self.host = None
        os.makedirs(self.media_dir('THUMB'), exist_ok=True)
        if not [n for n in os.listdir(self.media_dir()) if n.upper().endswith(('.JPG', '.MP4'))]:
            for i in range(6):
                self.new_file('IMG', (40 * i, 120, 200 - 30 * i))
            for i in range(4):
                self.new_file('MOV', (200, 60 * i, 80))

    def reset(self):
        self.values = {target: values[0] for target, (command, values) in self.menus.items()}
        self.values['Camera.Menu.sysworkmode'] = 'MODE0'

    def media_dir(self, *parts):
        return os.path.join(self.card_dir, MEDIA, *parts)

    def present(self):
        return os.path.isdir(self.media_dir())

    def watch_card(self):
        was = self.present()
        while True:
            time.sleep(0.5)
            now = self.present()
            if now != was and self.host:
                udp(self.host, 'action=sd_status\nstatus=%d' % (1 if now else 2))
            was = now

    def files(self):
        if not self.present():
            return []
        names = [n for n in os.listdir(self.media_dir()) if n.upper().endswith(('.JPG', '.MP4'))]
        return sorted(names, key=lambda n: (number(n), n))

    def new_file(self, prefix, rgb):
        """A new photo (IMG) or video (MOV) with its thumbnail, numbered after the newest."""
        with self.lock:
            numbers = [number(n) for n in self.files()]
            name = '%s%04d.%s' % (prefix, max(numbers, default=0) + 1, 'JPG' if prefix == 'IMG' else 'MP4')
            body = jpeg(64, 48, rgb) if prefix == 'IMG' else mp4(64 * 1024)
            with open(self.media_dir(name), 'wb') as f:
                f.write(body)
            with open(self.media_dir('THUMB', name.rsplit('.', 1)[0] + '.JPG'), 'wb') as f:
                f.write(jpeg(32, 24, rgb))
            return name

    def dcf_db(self):
        """The card's files as the camera's DCF table, oldest first."""
        path = tempfile.mktemp(suffix='.db')
        db = sqlite3.connect(path)
        db.execute('CREATE TABLE DCF (ID INTEGER PRIMARY KEY, FILE TEXT, SECFILE TEXT, THUMB TEXT, '
                   'FORMAT TEXT, TIME INTEGER, LOCKED INTEGER, SIZE INTEGER)')
        for name in self.files():
            full = self.media_dir(name)
            base = CARD_PREFIX + MEDIA + '/'
            db.execute('INSERT INTO DCF (FILE, SECFILE, THUMB, FORMAT, TIME, LOCKED, SIZE) VALUES (?, ?, ?, ?, ?, ?, ?)',
                       (base + name, base + name if name.endswith('.MP4') else '',
                        base + 'THUMB/' + name.rsplit('.', 1)[0] + '.JPG', name.rsplit('.', 1)[1].lower(),
                        int(os.path.getmtime(full)), 0, os.path.getsize(full)))
        db.commit()
        db.close()
        with open(path, 'rb') as f:
            data = f.read()
        os.remove(path)
        return data

    def card_used_kib(self):
        total = 0
        if not self.present():
            return CARD_TOTAL_KIB
        for root, dirs, names in os.walk(self.media_dir()):
            total += sum(os.path.getsize(os.path.join(root, n)) for n in names)
        return total // 1024

    def mode(self):
        return int(self.values['Camera.Menu.sysworkmode'][4:])

    def seconds(self, target):
        return int(re.sub(r'\D', '', self.values[target]))


def udp(host, text):
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        s.sendto(text.encode(), (host, UDP_PORT))


class Handler(BaseHTTPRequestHandler):
    camera = None

    def log_message(self, fmt, *args):
        pass

    def send_body(self, code, body, content_type='text/plain'):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_data(self, data):
        match = re.match(r'bytes=(\d+)-$', self.headers.get('Range', ''))
        if match:
            start = min(int(match.group(1)), len(data))
            self.send_response(206)
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, len(data) - 1, len(data)))
            data = data[start:]
        else:
            self.send_response(200)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path
        cam = self.camera
        if path == '/cgi-bin/Config.cgi':
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            with cam.lock:
                reply = self.config(cam, query)
            return self.send_body(200 if reply is not None else 404, (reply or 'not found').encode())
        if path == '/tmp/DCF.db':
            with cam.lock:
                return self.send_data(cam.dcf_db())
        if path.startswith(CONFIG_PREFIX):
            name = path[len(CONFIG_PREFIX):]
            source = STRINGS_FILE if name == 'strings/strings' else os.path.join(MENU_DIR, os.path.basename(name))
            if name.startswith('menu/') or name == 'strings/strings':
                if os.path.isfile(source):
                    with open(source, 'rb') as f:
                        return self.send_data(f.read())
        if path.startswith(CARD_PREFIX) and '..' not in path:
            full = os.path.join(cam.card_dir, path[len(CARD_PREFIX):])
            if os.path.isfile(full):
                with open(full, 'rb') as f:
                    return self.send_data(f.read())
        self.send_body(404, b'not found')

    def config(self, cam, query):
        action, prop, value = query.get('action'), query.get('property', ''), query.get('value', '')
        host = cam.host = self.client_address[0]
        if action == 'get' and prop == 'Camera.Menu.CardInfo.*':
            total = CARD_TOTAL_KIB if cam.present() else 0
            return ('0\nOK\nCamera.Menu.CardInfo.LifeTimeTotal=%d\nCamera.Menu.CardInfo.RemainLifeTime=%d\n'
                    % (total, max(total - cam.card_used_kib(), 0)))
        if action == 'get' and prop == 'Camera.Menu.*':
            return '0\nOK\n' + ''.join('%s=%s\n' % kv for kv in sorted(cam.values.items()))
        if action == 'del':
            full = os.path.join(cam.card_dir, prop.replace('$', '/')[len(CARD_PREFIX):])
            if not prop.replace('$', '/').startswith(CARD_PREFIX + MEDIA + '/') or '..' in prop or not os.path.isfile(full):
                return '703\nno such file\n'
            os.remove(full)
            thumb = cam.media_dir('THUMB', os.path.basename(full).rsplit('.', 1)[0] + '.JPG')
            if os.path.isfile(thumb):
                os.remove(thumb)
            return '0\nOK\n'
        if action != 'set':
            return None
        if prop == 'sysworkmode':
            if not re.match(r'MODE[0-7]$', value) or cam.recording:
                return '703\nrefused\n'
            cam.values['Camera.Menu.sysworkmode'] = value
        elif prop == 'TimeSettings':
            cam.time = value
        elif prop == 'StreamStatus':
            cam.stream = value
        elif prop == 'FactoryReset':
            cam.reset()
        elif prop == 'SD0' and value == 'format':
            for root, dirs, names in os.walk(cam.media_dir()):
                for n in names:
                    os.remove(os.path.join(root, n))
            threading.Timer(0.2, udp, (host, 'action=sd_format\nstatus=0')).start()
        elif prop == 'Video' and value == 'recordon':
            if cam.recording:
                return '703\nrecording\n'
            cam.recording = threading.Event()
            threading.Thread(target=self.record, args=(cam, host, cam.recording), daemon=True).start()
        elif prop == 'Video' and value == 'recordoff':
            if not cam.recording:
                return '703\nnot recording\n'
            cam.recording.set()
            cam.recording = None
        elif prop == 'Video' and value == 'capture':
            threading.Thread(target=self.capture, args=(cam, host), daemon=True).start()
        else:
            command = {cmd: (target, values) for target, (cmd, values) in cam.menus.items()}.get(prop)
            if command is None or value not in command[1]:
                return '703\nunknown setting\n'
            cam.values[command[0]] = value
        return '0\nOK\n'

    @staticmethod
    def record(cam, host, stop):
        started = time.time()
        while not stop.wait(1.0):
            udp(host, 'action=rec_time\ntime=%d' % int((time.time() - started) * 1000))
        cam.new_file('MOV', (180, 40, 40))
        udp(host, 'action=rec\nstatus=0')

    @staticmethod
    def capture(cam, host):
        if cam.mode() == 7:
            for left in range(cam.seconds('Camera.Menu.TPhotoCountDown'), 0, -1):
                udp(host, 'action=cap_countdown\ntime=%d' % left)
                time.sleep(1.0)
            cam.new_file('IMG', (40, 160, 40))
            udp(host, 'action=cap_countdown\ntime=0')
        else:
            cam.new_file('IMG', (40, 160, 40))
            time.sleep(0.2)
        udp(host, 'action=cap\nstatus=0')


def main():
    port = int(sys.argv[1])
    card_dir = sys.argv[2] if len(sys.argv) > 2 else tempfile.mkdtemp(prefix='camera-card-')
    os.makedirs(os.path.join(card_dir, MEDIA), exist_ok=True)
    Handler.camera = Camera(card_dir)
    threading.Thread(target=Handler.camera.watch_card, daemon=True).start()
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('camera stand-in on 127.0.0.1:%d, card in %s' % (port, card_dir), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
