#!/usr/bin/env python3
"""A stand-in for the music server that the Magnetite Android app talks to, written from the app's
callers (data/Api.kt, which sends every request and decodes every answer, and the screens that
show the data), not from any real server. Python 3 standard library only.

    python3 stubs/server.py --music DIR --users alice:secret,bob:secret [--port N] [--state FILE]
                            [--code-ttl SECONDS] [--interval SECONDS]

Prints http://127.0.0.1:PORT as its first stdout line (a free port unless --port), serves the API
under /api/v1 and the device-code approval page at /link, and logs one line per request to stderr.
The library is DIR/Artist/Album (Year)/NN Title.wav (PCM WAV) with an optional cover.png per album;
DIR/playlists.json seeds the playlists. stubs/sample.py writes such a library.
"""
import argparse, array, colorsys, contextlib, functools, html, json, math, operator, os, re, secrets, shutil
import struct, sys, threading, time, traceback, unicodedata, zlib
from collections import Counter, namedtuple
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from itertools import accumulate
from urllib.parse import parse_qs, urlsplit

# --- WAV and PNG files --------------------------------------------------------------------------

def wav_info(path):
    """Rate, channels, bits, frames, and where the samples lie, for an integer PCM WAV file."""
    info = {}
    with open(path, 'rb') as f:
        if f.read(12)[8:] != b'WAVE':
            raise ValueError('not a WAV file')
        while 'offset' not in info and len(chunk := f.read(8)) == 8:
            kind, size = chunk[:4], struct.unpack('<I', chunk[4:])[0]
            if kind == b'fmt ':
                fmt = f.read(size + size % 2)
                tag, channels, rate = struct.unpack('<HHI', fmt[:8])
                if tag == 0xFFFE:  # WAVE_FORMAT_EXTENSIBLE: its sub-format GUID starts with the tag
                    tag = struct.unpack('<H', fmt[24:26])[0]
                if tag != 1:
                    raise ValueError('not integer PCM')
                info.update(rate=rate, channels=channels, bits=struct.unpack('<H', fmt[14:16])[0])
            elif kind == b'data':
                info.update(offset=f.tell(), size=size)
            else:
                f.seek(size + size % 2, 1)  # chunks are padded to an even length
    if 'rate' not in info or 'offset' not in info:
        raise ValueError('no fmt or data chunk')
    info['size'] = min(info['size'], os.path.getsize(path) - info['offset'])  # a cut-short file
    info['frames'] = info['size'] // (info['channels'] * ((info['bits'] + 7) // 8))
    return info

def read_samples(path):
    """(info, bytes per sample, interleaved samples as signed ints at their stored width)."""
    info = wav_info(path)
    width = (info['bits'] + 7) // 8
    with open(path, 'rb') as f:
        f.seek(info['offset'])
        data = f.read(info['frames'] * info['channels'] * width)
    if width == 1:  # 8-bit WAV is unsigned: flipping the top bit makes it signed
        return info, width, array.array('b', data.translate(bytes((i + 128) & 255 for i in range(256))))
    if width == 3:  # there is no 3-byte array type: widen to 4 bytes, then shift back down
        buf = bytearray(len(data) // 3 * 4)
        buf[1::4], buf[2::4], buf[3::4] = data[0::3], data[1::3], data[2::3]
        data = buf
    a = array.array({2: 'h', 3: 'i', 4: 'i'}[width], data)
    if sys.byteorder == 'big':
        a.byteswap()
    return info, width, array.array('i', (v >> 8 for v in a)) if width == 3 else a

def png(width, height, rgb):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * width) * height  # each row: filter type 0, then its pixels
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

# --- Analysis -----------------------------------------------------------------------------------

TAPS = 8  # half-width, in samples, of the true-peak interpolation filter
# Hann-windowed sinc weights for the points 1/4, 2/4 and 3/4 of the way from x[i] to x[i+1],
# applied to x[i-TAPS+1] .. x[i+TAPS].
KERNELS = [[math.sin(math.pi * t) / (math.pi * t) * (0.5 + 0.5 * math.cos(math.pi * t / TAPS))
            for t in (p / 4 - k for k in range(1 - TAPS, TAPS + 1))] for p in (1, 2, 3)]

def true_peak(x):
    """Largest magnitude of the signal oversampled 4x. Interpolating every gap is too slow in pure
    Python, so only the gaps beside local maxima of |x| within 6 dB of the sample peak are
    interpolated; that is where an inter-sample peak can beat the sample peak."""
    a = list(map(abs, x))
    best = max(a, default=0.0)
    floor, padded = best / 2, [0.0] * TAPS + list(x) + [0.0] * TAPS
    for i in range(1, len(a) - 1):
        v = a[i]  # on a flat run (a clipped top) only its ends count; its middle stays flat
        if v >= floor and v >= a[i - 1] and v >= a[i + 1] and not v == a[i - 1] == a[i + 1]:
            for j in (i - 1, i):
                window = padded[j + 1:j + 2 * TAPS + 1]
                best = max(best, *(abs(sum(map(operator.mul, k, window))) for k in KERNELS))
    return best

def k_weighted_squares(x, rate):
    """Squares of the K-weighted signal (BS.1770: a high shelf, then a high pass). The coefficients
    come from the analog prototypes, as libebur128 derives them, so every rate works; at 48 kHz
    they are the ones BS.1770 prints."""
    k, q, vh = math.tan(math.pi * 1681.974450955533 / rate), 0.7071752369554196, 10 ** (3.999843853973347 / 20)
    vb, d = vh ** 0.4996667741545416, 1 + k / q + k * k
    b0, b1, b2 = (vh + vb * k / q + k * k) / d, 2 * (k * k - vh) / d, (vh - vb * k / q + k * k) / d
    a1, a2 = 2 * (k * k - 1) / d, (1 - k / q + k * k) / d
    k, q = math.tan(math.pi * 38.13547087602444 / rate), 0.5003270373238773
    d = 1 + k / q + k * k
    c1, c2 = 2 * (k * k - 1) / d, (1 - k / q + k * k) / d  # its numerator is 1, -2, 1
    x1 = x2 = y1 = y2 = z1 = z2 = 0.0
    out = [0.0] * len(x)
    for i, v in enumerate(x):
        y = b0 * v + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2
        z = y - 2 * y1 + y2 - c1 * z1 - c2 * z2
        x2, x1, y2, y1, z2, z1 = x1, v, y1, y, z1, z
        out[i] = z * z
    return out

def loudness(xs, rate):
    """Integrated loudness in LUFS per BS.1770-4: 400 ms blocks every 100 ms, an absolute gate at
    -70 LUFS, then a relative gate 10 LU below what passed. Every channel weighs 1 (mono and
    stereo). None when nothing passes."""
    block, step = round(0.4 * rate), round(0.1 * rate)
    sums = [list(accumulate(k_weighted_squares(x, rate), initial=0.0)) for x in xs]
    zs = [sum(s[j + block] - s[j] for s in sums) / block for j in range(0, len(xs[0]) - block + 1, step)]
    lufs = lambda z: -0.691 + 10 * math.log10(z)
    gated = [z for z in zs if z > 0 and lufs(z) > -70]
    if gated:
        floor = lufs(sum(gated) / len(gated)) - 10
        gated = [z for z in gated if lufs(z) > floor]
        return lufs(sum(gated) / len(gated))

def dr_value(xs, rate):
    """DR as the common DR meter computes it. Per channel: 3 s blocks, each with its RMS (times
    sqrt 2, so a sine's RMS equals its peak); the RMS of the loudest 20% of blocks is compared with
    the second-highest block peak. Then the mean over channels. A few seconds give one or two
    blocks; a last partial block counts when it is 1 s or longer, or the only one."""
    size, drs = 3 * rate, []
    for x in xs:
        blocks = [x[j:j + size] for j in range(0, len(x), size)]
        blocks = [b for n, b in enumerate(blocks) if n == 0 or len(b) >= rate]
        rms = sorted((math.sqrt(2 * sum(map(operator.mul, b, b)) / len(b)) for b in blocks if b), reverse=True)
        peaks = sorted((max(map(abs, b)) for b in blocks if b), reverse=True)
        top = rms[:max(1, round(len(rms) * 0.2))]
        if top and top[0] > 0:
            rms_top = math.sqrt(sum(v * v for v in top) / len(top))
            drs.append(20 * math.log10(peaks[min(1, len(peaks) - 1)] / rms_top))  # the second-highest peak
    return max(0, math.floor(sum(drs) / len(drs) + 0.5)) if drs else None

def clip_runs(c, full):
    """Runs of 3+ samples in a row at the top or bottom code; a lone full-scale sample is just a peak."""
    runs, length, last = 0, 0, -2
    for i in [i for i, v in enumerate(c) if abs(v) >= full - 1]:
        length = length + 1 if i == last + 1 else 1
        runs, last = runs + (length == 3), i
    return runs

def analyse(path):
    """Measure one file (bits in use, true peak, loudness, DR) and flag what is wrong with it."""
    info, width, samples = read_samples(path)
    rate, nch, declared, full = info['rate'], info['channels'], info['bits'], 1 << (width * 8 - 1)
    chans = [samples[c::nch] for c in range(nch)]
    acc = functools.reduce(operator.or_, samples, 0)  # low bits that are 0 in every sample are padding
    bits = min(declared, width * 8 - ((acc & -acc).bit_length() - 1)) if acc else declared
    clips = sum(clip_runs(c, full) for c in chans)
    xs = [[v / full for v in c] for c in chans]
    tp = max((true_peak(x) for x in xs), default=0.0)
    tp = round(20 * math.log10(tp), 1) if tp > 0 else None
    lufs, dr, flags = loudness(xs, rate) if samples else None, dr_value(xs, rate), []
    def add(code, level, label, detail):
        flags.append({'code': code, 'level': level, 'label': label, 'detail': detail})
    if clips:
        add('clipping', 'problem', 'Clipping', f'{clips} runs of samples pinned at full scale.')
    if bits < declared:
        add('padded', 'warn', f'{bits}-bit in {declared}-bit',
            f'The low {declared - bits} bits of every sample are zero: {bits}-bit audio padded to {declared} bits.')
    if dr is not None and dr < 8:
        add('low-dr', 'problem' if dr < 6 else 'warn', f'Low DR ({dr})',
            f'DR{dr}: heavily compressed or limited (DR8 and up is fair, DR14 and up dynamic).')
    if tp is not None and tp > 0 and not clips:
        add('overs', 'warn', 'Inter-sample overs', f'True peak {tp:+.1f} dBTP: may distort when played or encoded.')
    if nch == 2 and chans[0] == chans[1]:
        add('dual-mono', 'note', 'Dual mono', 'Both channels are identical.')
    return {'analyzed': True, 'dr': dr,
            'dr_class': None if dr is None else 'dynamic' if dr >= 14 else 'fair' if dr >= 8 else 'compressed',
            'lufs': None if lufs is None else round(lufs, 1), 'true_peak': tp, 'sample_rate': rate,
            'bits': bits, 'declared_bits': declared, 'flags': flags}

# --- Library and state --------------------------------------------------------------------------

ALBUM_DIR = re.compile(r'(.+?)\s*\((\d{4})\)')
TRACK_FILE = re.compile(r'(?:(\d+)-)?(\d+)[\s._-]+(.+)\.wav', re.I)
CODE_CHARS = 'BCDFGHJKLMNPQRSTVWXZ'  # user codes without vowels (no words) or look-alike digits

def fold(s):
    """Lower case without accents, for search and for comparing names."""
    return ''.join(c for c in unicodedata.normalize('NFKD', s or '') if not unicodedata.combining(c)).casefold()

class ApiError(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body

def invalid(field, message):
    raise ApiError(422, {'errors': {field: [message]}})

def not_found(what):
    raise ApiError(404, {'message': f'No such {what}.'})

def is_int(v):
    return isinstance(v, int) and not isinstance(v, bool)

class Library:
    """The music in DIR, plus what users change in self.state (JSON-ready, string keys, saved to --state)."""

    def __init__(self, args):
        self.root, self.file, self.args, self.devices = args.music, args.state, args, {}
        pairs = [p.partition(':') for p in args.users.split(',')]
        self.users = {name.strip(): {'id': n, 'password': pw} for n, (name, _, pw) in enumerate(pairs, 1)}
        self.state = {'ids': {'albums': {}, 'tracks': {}}, 'next_id': 1, 'tokens': {}, 'users': {},
                      'playlists': None, 'album_edits': {}, 'track_edits': {}, 'truth': {}}
        if self.file and os.path.exists(self.file):
            with open(self.file, encoding='utf-8') as f:
                self.state.update(json.load(f))
        self.rescan()
        if self.state['playlists'] is None:
            self.seed_playlists()
        self.save()

    def save(self):
        if self.file:
            with open(self.file + '.tmp', 'w', encoding='utf-8') as f:
                json.dump(self.state, f, ensure_ascii=False, indent=1)
            os.replace(self.file + '.tmp', self.file)

    def next_id(self):
        """Folders and playlists share one counter, so their ids are never reused."""
        self.state['next_id'] += 1
        return self.state['next_id'] - 1

    def id_for(self, kind, rel):
        """Ids follow sorted order at first; the saved path-to-id map never shrinks, so ids stay put."""
        ids = self.state['ids'][kind]
        ids.setdefault(rel, max(ids.values(), default=0) + 1)
        return ids[rel]

    def rescan(self):
        albums, tracks = {}, {}
        dirs = lambda d: sorted(e for e in os.listdir(d) if os.path.isdir(os.path.join(d, e)))
        for artist in dirs(self.root):
            for album in dirs(os.path.join(self.root, artist)):
                folder, found = os.path.join(self.root, artist, album), []
                for name in sorted(f for f in os.listdir(folder) if f.lower().endswith('.wav')):
                    try:
                        found.append((name, wav_info(os.path.join(folder, name))))
                    except (OSError, ValueError, struct.error) as e:
                        print(f'skipping {artist}/{album}/{name}: {e}', file=sys.stderr)
                if not found:
                    continue
                aid, m = self.id_for('albums', f'{artist}/{album}'), ALBUM_DIR.fullmatch(album)
                cover = [p for p in (os.path.join(folder, c) for c in ('cover.png', 'cover.jpg'))
                         if os.path.isfile(p)]
                albums[aid] = {'id': aid, 'dir': folder, 'title': m[1] if m else album, 'artist': artist,
                               'year': int(m[2]) if m else None, 'cover': (cover or [None])[0], 'tracks': []}
                for name, info in found:
                    tid, m = self.id_for('tracks', f'{artist}/{album}/{name}'), TRACK_FILE.fullmatch(name)
                    albums[aid]['tracks'].append(tid)
                    tracks[tid] = {'id': tid, 'album': aid, 'path': os.path.join(folder, name),
                                   'title': m[3] if m else name[:-4], 'disc': int(m[1] or 1) if m else 1,
                                   'number': int(m[2]) if m else None, 'rate': info['rate'], 'bits': info['bits'],
                                   'duration': round(info['frames'] / info['rate'], 3)}
        self.albums, self.tracks = albums, tracks
        s, live_a, live_t = self.state, {str(a) for a in albums}, {str(t) for t in tracks}
        for key, live in (('album_edits', live_a), ('track_edits', live_t), ('truth', live_t)):
            s[key] = {k: v for k, v in s[key].items() if k in live}  # forget music that is gone
        for p in (s['playlists'] or {}).values():
            p['tracks'] = [t for t in p['tracks'] if t in tracks]
        for u in s['users'].values():
            u['places'] = {k: v for k, v in u['places'].items() if k in live_a}
            u['shares'] = {kind: [i for i in ids if i in (albums if kind == 'albums' else tracks)]
                           for kind, ids in u['shares'].items()}

    def seed_playlists(self):
        """The app cannot create playlists, so they come from DIR/playlists.json:
        {user: [{"name", "tracks": [[album title, track title], ...], "shared"}]}."""
        self.state['playlists'], path = {}, os.path.join(self.root, 'playlists.json')
        if not os.path.exists(path):
            return
        index = {(fold(self.albums[t['album']]['title']), fold(t['title'])): t['id'] for t in self.tracks.values()}
        with open(path, encoding='utf-8') as f:
            seed = json.load(f)
        for owner, lists in seed.items():
            for pl in lists if owner in self.users else []:
                ids = [index.get((fold(a), fold(t))) for a, t in pl.get('tracks', [])]
                if None in ids:
                    print(f'playlists.json: {pl["name"]}: some tracks not found', file=sys.stderr)
                self.state['playlists'][str(self.next_id())] = {'owner': owner, 'name': pl['name'],
                    'tracks': [t for t in ids if t], 'shared': bool(pl.get('shared'))}

    def user(self, name):
        return self.state['users'].setdefault(name, {
            'meters': ['vu-wide'], 'ui': {'info': 2, 'tint': False, 'flat': False},
            'folders': {}, 'places': {}, 'shares': {'albums': [], 'tracks': []}})

    def new_token(self, name, device):
        token = secrets.token_hex(20)
        self.state['tokens'][token] = {'user': name, 'device_name': str(device or ''), 'created': int(time.time())}
        return {'token': token, 'user': {'id': self.users[name]['id'], 'username': name}}

    def album(self, aid):
        return self.albums[aid] if is_int(aid) and aid in self.albums else not_found('album')

    def track(self, tid):
        return self.tracks[tid] if is_int(tid) and tid in self.tracks else not_found('track')

    def album_meta(self, a):
        """An album's fields with the edits applied; an edited release date also sets the year."""
        e = self.state['album_edits'].get(str(a['id']), {})
        year = re.search(r'\d{4}', e.get('release_date', ''))
        return {'title': e.get('title', a['title']), 'artist': e.get('artist', a['artist']),
                'year': int(year[0]) if year else a['year'], 'release_date': e.get('release_date'),
                'label': e.get('label')}

    def track_meta(self, t, album_artist):
        e = self.state['track_edits'].get(str(t['id']))
        if not e:
            return {'title': t['title'], 'artist': album_artist, 'number': t['number'], 'edit': None}
        return {'title': e['title'], 'artist': e['artist'] or album_artist, 'number': e['track_number'],
                'edit': {'title': e['title'], 'artist': e['artist'] or None, 'track_number': e['track_number']}}

    def album_tracks(self, a):
        artist = self.album_meta(a)['artist']
        key = lambda t: (t['disc'], self.track_meta(t, artist)['number'] or 10 ** 6, t['path'])
        return sorted((self.tracks[t] for t in a['tracks']), key=key)

    def sorted_albums(self):
        key = lambda m: (fold(m['artist']), m['year'] or 0, fold(m['title']))
        return sorted(self.albums.values(), key=lambda a: key(self.album_meta(a)))

    def delete_files(self, paths, folder):
        """Remove the files; an album folder left without music goes too, then an empty artist folder."""
        for p in paths:
            os.remove(p)
        if not any(f.lower().endswith('.wav') for f in os.listdir(folder)):
            shutil.rmtree(folder)
            if not os.listdir(os.path.dirname(folder)):
                os.rmdir(os.path.dirname(folder))
        self.rescan()

# --- JSON views ---------------------------------------------------------------------------------

def album_view(r, a, tracks=False, shared_by=None):
    meta, truths = LIB.album_meta(a), [LIB.state['truth'].get(str(t)) for t in a['tracks']]
    drs = [t['dr'] for t in truths if t and t['dr'] is not None]
    out = {'id': a['id'], 'title': meta['title'], 'artist': meta['artist'], 'display_artist': meta['artist'],
           'year': meta['year'], 'release_date': meta['release_date'], 'label': meta['label'],
           'cover_url': f'{r.base}/api/v1/albums/{a["id"]}/cover', 'folder_id': r.me['places'].get(str(a['id'])),
           'dr': math.floor(sum(drs) / len(drs) + 0.5) if drs else None,  # half up, like the app's Info.mean
           'problems': sum(1 for t in truths if t and any(f['level'] == 'problem' for f in t['flags'])),
           'track_count': len(a['tracks']), 'shared': a['id'] in r.me['shares']['albums'], 'shared_by': shared_by}
    if tracks:
        out['tracks'] = [track_view(r, t) for t in LIB.album_tracks(a)]
    return out

def track_view(r, t, shared_by=None):
    a = LIB.albums[t['album']]
    am = LIB.album_meta(a)
    tm = LIB.track_meta(t, am['artist'])
    # Before any analysis the header already gives the rate and the declared bits.
    truth = LIB.state['truth'].get(str(t['id'])) or {
        'analyzed': False, 'sample_rate': t['rate'], 'declared_bits': t['bits'], 'flags': []}
    return {'id': t['id'], 'title': tm['title'], 'artist': tm['artist'], 'album': am['title'], 'album_id': a['id'],
            'year': am['year'], 'number': tm['number'], 'disc': t['disc'], 'duration': t['duration'],
            'codec': 'wav', 'cover_url': f'{r.base}/api/v1/albums/{a["id"]}/cover', 'open': True,
            'stream_url': f'{r.base}/api/v1/tracks/{t["id"]}/stream', 'shared_by': shared_by, 'truth': truth,
            'edit': tm['edit'], 'shared': t['id'] in r.me['shares']['tracks']}

def folder_view(u, fid):
    f = u['folders'][str(fid)]
    return {'id': fid, 'parent_id': f['parent_id'], 'name': f['name'],
            'album_count': sum(1 for p in u['places'].values() if p == fid)}

def playlist_view(r, pid, p, full=False):
    mine = p['owner'] == r.user
    out = {'id': pid, 'name': p['name'], 'track_count': len(p['tracks']), 'shared': p['shared'],
           'shared_by': None if mine else p['owner']}
    if full:
        out.update(mine=mine, tracks=[track_view(r, LIB.tracks[t]) for t in p['tracks']])
    return out

def number(r, key, default, high=10 ** 6):
    try:
        return min(high, max(1, int(r.query.get(key, default))))
    except ValueError:
        invalid(key, f'The {key} must be a whole number.')

def paged(r, items, per, show):
    """The {data, meta} page that Api.albums and Api.truthTracks decode."""
    per, page = number(r, 'per_page', per, high=500), number(r, 'page', 1)
    return {'data': [show(x) for x in items[(page - 1) * per:page * per]],
            'meta': {'current_page': page, 'last_page': max(1, -(-len(items) // per)), 'per_page': per,
                     'total': len(items)}}

# --- Routes -------------------------------------------------------------------------------------
# Each handler gets the request (r.user, r.me, r.body, r.query, r.base) and the ids from its path.
# It returns the JSON body (status r.status, 200 unless set), a Blob, or None for 204.

ROUTES = []

Blob = namedtuple('Blob', 'data ctype')  # a non-JSON answer: file bytes, served with Range support

def route(method, pattern, auth=True, lock=True):
    def add(fn):
        ROUTES.append((method, re.compile(pattern), fn, auth, lock))
        return fn
    return add

@route('POST', '/token', auth=False)
def sign_in(r):
    name, password = r.body.get('username'), r.body.get('password')
    if not isinstance(name, str) or name not in LIB.users or LIB.users[name]['password'] != password:
        invalid('password', 'Wrong user name or password.')
    return LIB.new_token(name, r.body.get('device_name'))

@route('DELETE', '/token')
def sign_out(r):
    del LIB.state['tokens'][r.token]

@route('POST', '/device-code', auth=False)
def device_code(r):
    code, letters = secrets.token_urlsafe(24), ''.join(secrets.choice(CODE_CHARS) for _ in range(8))
    LIB.devices[code] = {'user_code': letters[:4] + '-' + letters[4:], 'user': None,
                         'expires': time.time() + LIB.args.code_ttl, 'device_name': r.body.get('device_name')}
    return {'device_code': code, 'user_code': LIB.devices[code]['user_code'], 'verification_url': r.base + '/link',
            'expires_in': LIB.args.code_ttl, 'interval': LIB.args.interval}

@route('POST', '/device-token', auth=False)
def device_token(r):
    code = r.body.get('device_code')
    d = LIB.devices.get(code) if isinstance(code, str) else None
    # The app keeps polling on authorization_pending and stops on expired_token. An unknown or
    # already used code can never be approved, so it gets expired_token too.
    if not d or time.time() > d['expires']:
        if d:
            del LIB.devices[code]
        raise ApiError(400, {'error': 'expired_token'})
    if not d['user']:
        raise ApiError(400, {'error': 'authorization_pending'})
    del LIB.devices[code]
    return LIB.new_token(d['user'], d['device_name'])

@route('GET', '/me')
def me(r):
    return {'meters': r.me['meters'], 'ui': r.me['ui'], 'user': {'id': LIB.users[r.user]['id'], 'username': r.user}}

@route('PUT', '/settings/ui')
def save_ui(r):
    for key in ('info', 'tint', 'flat'):  # only the keys sent change
        if key in r.body:
            if not (is_int if key == 'info' else lambda v: isinstance(v, bool))(r.body[key]):
                invalid(key, f'The {key} value has the wrong type.')
            r.me['ui'][key] = r.body[key]
    return me(r)

@route('PUT', '/settings/meters')
def save_meters(r):
    ids = r.body.get('ids')
    if not isinstance(ids, list) or not all(isinstance(i, str) for i in ids):
        invalid('ids', 'The ids must be a list of meter names.')
    r.me['meters'] = ids
    return me(r)

@route('GET', '/albums')
def albums(r):
    return paged(r, LIB.sorted_albums(), 50, lambda a: album_view(r, a))

@route('GET', r'/albums/(\d+)')
def album(r, aid):
    return {'data': album_view(r, LIB.album(aid), tracks=True)}

@route('DELETE', r'/albums/(\d+)')
def delete_album(r, aid):
    a = LIB.album(aid)
    LIB.delete_files([LIB.tracks[t]['path'] for t in a['tracks']], a['dir'])

@route('PUT', r'/albums/(\d+)/folder')
def move_album(r, aid):
    LIB.album(aid)
    fid = r.body.get('folder_id')
    if 'folder_id' not in r.body or fid is not None and not (is_int(fid) and str(fid) in r.me['folders']):
        invalid('folder_id', 'No such folder (null moves the album to the top level).')
    if fid is None:
        r.me['places'].pop(str(aid), None)
    else:
        r.me['places'][str(aid)] = fid
    return {'data': album_view(r, LIB.albums[aid])}

@route('PATCH', r'/albums/(\d+)/details')
def save_details(r, aid):
    """Edits are kept as overrides of what the files say, and show in the usual fields and in
    Track.edit. A blank artist, date or label means "as the files say"; titles are required."""
    a, b = LIB.album(aid), r.body
    rows = b.get('tracks', [])
    if not isinstance(b.get('title'), str) or not b['title'].strip():
        invalid('title', 'The title may not be empty.')
    for n, row in enumerate(rows if isinstance(rows, list) else [None]):
        if not isinstance(row, dict) or row.get('id') not in a['tracks']:
            invalid(f'tracks.{n}.id', 'That track is not on this album.')
        if not isinstance(row.get('title'), str) or not row['title'].strip():
            invalid(f'tracks.{n}.title', 'The track title may not be empty.')
        if row.get('track_number') is not None and not is_int(row['track_number']):
            invalid(f'tracks.{n}.track_number', 'The track number must be a whole number.')
    text = lambda v: v.strip() if isinstance(v, str) else ''
    files = {'title': a['title'], 'artist': a['artist']}  # what the folder names say
    LIB.state['album_edits'][str(aid)] = {k: text(b.get(k)) for k in ('title', 'artist', 'release_date', 'label')
                                          if text(b.get(k)) not in ('', files.get(k))}
    for row in rows:
        t, e = LIB.tracks[row['id']], {'title': text(row['title']), 'artist': text(row.get('artist')),
                                       'track_number': row.get('track_number')}
        # Only rows that differ from the files are kept, so Track.edit appears only for real edits.
        if e['title'] != t['title'] or e['artist'] or e['track_number'] != t['number']:
            LIB.state['track_edits'][str(t['id'])] = e
        else:
            LIB.state['track_edits'].pop(str(t['id']), None)
    return {'data': album_view(r, a, tracks=True)}

@route('GET', r'/albums/(\d+)/cover')
def cover(r, aid):
    a = LIB.album(aid)
    if a['cover']:
        with open(a['cover'], 'rb') as f:
            return Blob(f.read(), 'image/png' if a['cover'].endswith('.png') else 'image/jpeg')
    rgb = colorsys.hsv_to_rgb(aid * 0.618034 % 1, 0.45, 0.8)  # no cover file: a colour from the id
    return Blob(png(64, 64, [round(c * 255) for c in rgb]), 'image/png')

@route('GET', '/tracks')
def tracks(r):
    ts = [t for a in LIB.sorted_albums() for t in LIB.album_tracks(a)]
    if r.query.get('truth') in ('1', 'true'):
        ts = [t for t in ts if str(t['id']) in LIB.state['truth']]
    return paged(r, ts, 50, lambda t: track_view(r, t))

@route('DELETE', r'/tracks/(\d+)')
def delete_track(r, tid):
    t = LIB.track(tid)
    LIB.delete_files([t['path']], LIB.albums[t['album']]['dir'])

@route('GET', r'/tracks/(\d+)/stream')
def stream(r, tid):
    with open(LIB.track(tid)['path'], 'rb') as f:
        return Blob(f.read(), 'audio/wav')

def get_folder(r, fid):
    return r.me['folders'][str(fid)] if str(fid) in r.me['folders'] else not_found('folder')

def check_parent(r, pid):
    if pid is not None and not (is_int(pid) and str(pid) in r.me['folders']):
        invalid('parent_id', 'No such folder.')
    return pid

def check_name(r, name, parent, fid=None):
    """A name may not be blank nor repeat a sibling's (ignoring case and accents)."""
    if not isinstance(name, str) or not name.strip():
        invalid('name', 'The name may not be empty.')
    if any(f['parent_id'] == parent and fold(f['name']) == fold(name.strip()) and k != str(fid)
           for k, f in r.me['folders'].items()):
        invalid('name', 'There is already a folder with that name here.')
    return name.strip()

@route('GET', '/folders')
def folders(r):
    return {'data': sorted((folder_view(r.me, int(k)) for k in r.me['folders']), key=lambda f: fold(f['name']))}

@route('POST', '/folders')
def create_folder(r):
    parent = check_parent(r, r.body.get('parent_id'))
    name, fid = check_name(r, r.body.get('name'), parent), LIB.next_id()
    r.me['folders'][str(fid)] = {'name': name, 'parent_id': parent}
    r.status = 201
    return {'data': folder_view(r.me, fid)}

@route('PATCH', r'/folders/(\d+)')
def rename_folder(r, fid):
    f = get_folder(r, fid)
    f['name'] = check_name(r, r.body.get('name'), f['parent_id'], fid)
    return {'data': folder_view(r.me, fid)}

@route('PUT', r'/folders/(\d+)/parent')
def move_folder(r, fid):
    f = get_folder(r, fid)
    if 'parent_id' not in r.body:
        invalid('parent_id', 'The parent_id field is required (null for the top level).')
    parent = p = check_parent(r, r.body['parent_id'])
    while p is not None:  # walking up from the new parent must not meet the folder itself
        if p == fid:
            invalid('parent_id', 'A folder cannot move into itself or one of its subfolders.')
        p = r.me['folders'][str(p)]['parent_id']
    check_name(r, f['name'], parent, fid)
    f['parent_id'] = parent
    return {'data': folder_view(r.me, fid)}

@route('DELETE', r'/folders/(\d+)')
def delete_folder(r, fid):
    """Its albums and subfolders move up one level, as the app's confirmation says. Sibling names
    may then repeat; that is allowed, since nothing may be lost here."""
    up = get_folder(r, fid)['parent_id']
    for f in r.me['folders'].values():
        f['parent_id'] = up if f['parent_id'] == fid else f['parent_id']
    # Albums at the top level have no entry in places.
    r.me['places'] = {a: up if p == fid else p for a, p in r.me['places'].items() if p != fid or up is not None}
    del r.me['folders'][str(fid)]

def chosen_tracks(r):
    """The track ids that a body of album_id and/or track_id names (Api.analyse, Api.addToPlaylist)."""
    aid, tid = r.body.get('album_id'), r.body.get('track_id')
    if aid is None and tid is None:
        invalid('album_id', 'Give an album_id or a track_id.')
    return (([t['id'] for t in LIB.album_tracks(LIB.album(aid))] if aid is not None else [])
            + ([LIB.track(tid)['id']] if tid is not None else []))

@route('POST', '/analysis', lock=False)
def analysis(r):
    """Runs outside the request lock (a few seconds of pure Python), so streams keep flowing."""
    with LOCK:
        paths = {t: LIB.tracks[t]['path'] for t in chosen_tracks(r)}
    results = {t: analyse(p) for t, p in paths.items()}
    with LOCK:
        LIB.state['truth'].update((str(t), truth) for t, truth in results.items() if t in LIB.tracks)
        return {'data': [track_view(r, LIB.tracks[t]) for t in results if t in LIB.tracks]}

@route('POST', r'/share/(albums|tracks)/(\d+)')
@route('DELETE', r'/share/(albums|tracks)/(\d+)')
def share(r, kind, num):
    """POST shares and DELETE stops. The library is common, so a share belongs to the user."""
    item, shares = LIB.album(num) if kind == 'albums' else LIB.track(num), r.me['shares'][kind]
    if r.command == 'POST' and num not in shares:
        shares.append(num)
    if r.command == 'DELETE' and num in shares:
        shares.remove(num)
    return {'data': album_view(r, item) if kind == 'albums' else track_view(r, item)}

@route('GET', '/shared')
def shared(r):
    """What the other users share. shared_by names them, comma-joined when several users share one
    item, so that each item appears once (the app keys its rows by id)."""
    by = {'albums': {}, 'tracks': {}}
    for name in LIB.users:
        for kind in by:
            for i in LIB.user(name)['shares'][kind] if name != r.user else []:
                by[kind].setdefault(i, []).append(name)
    return {'albums': [album_view(r, LIB.albums[i], shared_by=', '.join(n)) for i, n in by['albums'].items()],
            'tracks': [track_view(r, LIB.tracks[i], shared_by=', '.join(n)) for i, n in by['tracks'].items()],
            'playlists': [playlist_view(r, int(k), p) for k, p in LIB.state['playlists'].items()
                          if p['shared'] and p['owner'] != r.user]}

def get_playlist(r, pid, doing=None):
    """A playlist the user may see (own or shared); with `doing`, one the user may change (own)."""
    p = LIB.state['playlists'].get(str(pid))
    if not p or (p['owner'] != r.user and not p['shared']):
        not_found('playlist')
    if doing and p['owner'] != r.user:
        raise ApiError(403, {'message': f'Only the owner can {doing} this playlist.'})
    return p

@route('GET', '/playlists')
def playlists(r):
    """Own playlists first, then the ones that others share (those carry shared_by)."""
    ps = sorted(((int(k), p) for k, p in LIB.state['playlists'].items() if p['owner'] == r.user or p['shared']),
                key=lambda kp: (kp[1]['owner'] != r.user, kp[0]))
    return {'data': [playlist_view(r, k, p) for k, p in ps]}

@route('GET', r'/playlists/(\d+)')
def playlist(r, pid):
    return {'data': playlist_view(r, pid, get_playlist(r, pid), full=True)}

@route('PUT', r'/playlists/(\d+)/order')
def reorder(r, pid):
    p, ids = get_playlist(r, pid, 'reorder'), r.body.get('ids')
    # A track may be on a playlist twice, so this compares counts, not sets.
    if not isinstance(ids, list) or not all(is_int(i) for i in ids) or Counter(ids) != Counter(p['tracks']):
        invalid('ids', "The ids must be the playlist's track ids in the new order.")
    p['tracks'] = ids
    return {'data': playlist_view(r, pid, p, full=True)}

@route('POST', r'/playlists/(\d+)/tracks')
def add_to_playlist(r, pid):
    p = get_playlist(r, pid, 'add to')
    p['tracks'] += chosen_tracks(r)
    return {'data': playlist_view(r, pid, p, full=True)}

@route('GET', '/search')
def search(r):
    """Words must all appear in the title, artist or album title, ignoring case and accents.
    year:2019 and dr:<8 filter (also with >, <=, >=, = or no operator; an unanalysed item has no DR).
    Albums and tracks are paged side by side, 20 of each."""
    terms, pattern = r.query.get('q', '').split(), r'(year|dr):(<=|>=|<|>|=)?(\d+)'
    ops = {'<': operator.lt, '>': operator.gt, '<=': operator.le, '>=': operator.ge, '=': operator.eq,
           None: operator.eq}
    filters = [(f[1].lower(), ops[f[2]], int(f[3])) for w in terms if (f := re.fullmatch(pattern, w, re.I))]
    words = [fold(w) for w in terms if not re.fullmatch(pattern, w, re.I)]
    def match(text, item):
        return (all(w in fold(text) for w in words)
                and all(item[key] is not None and op(item[key], n) for key, op, n in filters))
    found_albums, found_tracks = [], []
    for a in LIB.sorted_albums() if terms else []:
        view = album_view(r, a, tracks=True)
        for t in view.pop('tracks'):
            if match(f"{t['title']} {t['artist']} {t['album']}", dict(t, dr=t['truth'].get('dr'))):
                found_tracks.append(t)
        if match(f"{view['title']} {view['artist']}", view):
            found_albums.append(view)
    page, per = number(r, 'page', 1), number(r, 'per_page', 20, high=500)
    window = slice((page - 1) * per, page * per)
    return {'albums': found_albums[window], 'tracks': found_tracks[window], 'page': page,
            'more': {'albums': len(found_albums) > page * per, 'tracks': len(found_tracks) > page * per}}

# --- HTTP ---------------------------------------------------------------------------------------

LINK_PAGE = """<!doctype html><meta charset="utf-8"><title>Link a device</title><h1>Link a device</h1><p>{message}</p>
<form method="post" action="/link"><p><label>Code <input name="code" value="{code}" autofocus></label>
<p><label>User name <input name="username"></label><p><label>Password <input name="password" type="password"></label>
<p><button>Approve</button></form>"""

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'  # keep-alive, so every response carries its length

    def do_GET(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        # The body is always read, even the "{}" of a DELETE; unread, it would be taken for the
        # start of the next request on this connection.
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        self.base = 'http://' + (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])
        if url.path.rstrip('/') == '/link':
            return self.link(raw)
        try:
            self.status = 200  # a handler may set another
            result = self.dispatch(url.path, raw)
            if result is None:
                self.send(204, b'', None)
            elif isinstance(result, Blob):
                self.send_blob(result)
            else:
                self.send_json(self.status, result)
        except ApiError as e:
            self.send_json(e.status, e.body)
        except Exception as e:
            traceback.print_exc()
            self.send_json(500, {'message': f'Server error: {e}'})

    do_POST = do_PUT = do_PATCH = do_DELETE = do_GET

    def dispatch(self, path, raw):
        sub = path[len('/api/v1'):] if path.startswith('/api/v1/') else None
        found = [(method, fn, auth, lock, m.groups()) for method, rx, fn, auth, lock in ROUTES
                 if sub and (m := rx.fullmatch(sub))]
        if not found:
            not_found('page')
        hit = next((f for f in found if f[0] == self.command), None)
        if not hit:
            raise ApiError(405, {'message': 'Method not allowed.'})
        _, fn, auth, lock, groups = hit
        header = self.headers.get('Authorization', '')
        self.token = header[7:].strip() if header.startswith('Bearer ') else None
        with LOCK:
            t = LIB.state['tokens'].get(self.token)
            self.user = t['user'] if t and t['user'] in LIB.users else None
            self.me = LIB.user(self.user) if self.user else None
        if auth and not self.user:
            raise ApiError(401, {'message': 'Unauthenticated.'})
        try:
            self.body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            raise ApiError(400, {'message': 'The body is not valid JSON.'})
        if not isinstance(self.body, dict):
            raise ApiError(400, {'message': 'The body must be a JSON object.'})
        with LOCK if lock else contextlib.nullcontext():
            result = fn(self, *[int(g) if g.isdigit() else g for g in groups])
        if self.command != 'GET':
            with LOCK:
                LIB.save()
        return result

    def send(self, status, body, ctype, headers=()):
        self.send_response(status)
        for k, v in [('Content-Type', ctype), ('Content-Length', str(len(body))), *headers]:
            if v:
                self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode(), 'application/json; charset=utf-8')

    def send_blob(self, blob):
        """Bytes with Range support (206 and Content-Range), which a seeking player relies on."""
        total, headers = len(blob.data), [('Accept-Ranges', 'bytes')]
        m = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', '').strip())
        if not m or not (m[1] or m[2]):
            return self.send(200, blob.data, blob.ctype, headers)
        start = int(m[1]) if m[1] else max(0, total - int(m[2]))  # "bytes=-N" means the last N bytes
        end = min(int(m[2]), total - 1) if m[1] and m[2] else total - 1
        if start > end:
            return self.send(416, b'', blob.ctype, headers + [('Content-Range', f'bytes */{total}')])
        headers.append(('Content-Range', f'bytes {start}-{end}/{total}'))
        self.send(206, blob.data[start:end + 1], blob.ctype, headers)

    def link(self, raw):
        """The verification_url page: a plain form that approves a device code."""
        form = {k: v[0] for k, v in parse_qs(raw.decode('utf-8', 'replace')).items()}
        code = form.get('code') or self.query.get('code', '')
        status, message = 200, 'Enter the code shown on the TV, with your user name and password.'
        if self.command == 'POST':
            want, name = re.sub('[^A-Z0-9]', '', code.upper()), form.get('username', '')
            with LOCK:
                d = next((d for d in LIB.devices.values()
                          if d['user_code'].replace('-', '') == want and time.time() <= d['expires']), None)
                if not d:
                    status, message = 400, 'That code is unknown or has expired. Get a new one on the TV.'
                elif name not in LIB.users or LIB.users[name]['password'] != form.get('password'):
                    status, message = 403, 'Wrong user name or password.'
                else:
                    d['user'], message = name, f'Approved. The TV is now signed in as {name}.'
        page = LINK_PAGE.format(message=html.escape(message), code=html.escape(code))
        self.send(status, page.encode(), 'text/html; charset=utf-8')

    def log_request(self, code='-', size='-'):
        print(f'{self.command} {self.path} {getattr(code, "value", code)}', file=sys.stderr)

    def log_message(self, fmt, *args):
        print(fmt % args, file=sys.stderr)

LOCK, LIB = threading.RLock(), None

def main():
    global LIB
    p = argparse.ArgumentParser(description='Stand-in music server for the Magnetite app.')
    p.add_argument('--music', required=True, help='library folder: Artist/Album (Year)/NN Title.wav')
    p.add_argument('--users', required=True, help='name:password pairs, comma-separated')
    p.add_argument('--port', type=int, default=0, help='0 (the default) picks a free port')
    p.add_argument('--state', help='JSON file that keeps changes across restarts')
    p.add_argument('--code-ttl', type=int, default=600, help='device code lifetime in seconds')
    p.add_argument('--interval', type=int, default=5, help='device code polling interval in seconds')
    args = p.parse_args()
    LIB = Library(args)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    print(f'http://127.0.0.1:{server.server_address[1]}', flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == '__main__':
    main()
