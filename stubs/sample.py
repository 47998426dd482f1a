#!/usr/bin/env python3
"""Writes a small sample library for stubs/server.py:  python3 stubs/sample.py DIR

The files are generated tones in DIR/Artist/Album (Year)/NN Title.wav (stereo PCM WAV, 2-4 s)
with different levels and dynamics. One track clips, one 24-bit file holds only 16 bits, and a
full-scale sine checks the meters. One album has a cover.png. DIR/playlists.json seeds playlists
for the users alice and bob.
"""
import array, json, math, os, random, struct, sys

from server import png  # this file runs from stubs/, next to server.py

TAU = 2 * math.pi
rng = random.Random(7)  # the same library every time

def sine(freq, level):
    return lambda t: level * math.sin(TAU * freq * t)

def notes(freqs, every, decay, level):
    """Plucked notes one after another, each dying away; the quiet between them makes it dynamic."""
    def f(t):
        k, age = int(t / every), t % every
        return level * math.exp(-decay * age) * math.sin(TAU * freqs[k % len(freqs)] * age)
    return f

def mix(*parts, gain=1.0, clip=False):
    """Sum of signals times gain, optionally cut off at full scale the way an overdriven master is."""
    def f(t):
        v = gain * sum(p(t) for p in parts)
        return max(-1.0, min(1.0, v)) if clip else v
    return f

CHORD = mix(sine(262, 0.05), sine(330, 0.05), sine(392, 0.05))

# (artist, album (year), rate, bits, [(title, seconds, left, right or None for the same as left)])
LIBRARY = [
    ('Aurora Lane', 'Night Signals (2019)', 44100, 16, [
        ('Full Scale', 3, sine(997, 1.0), None),  # stereo 0 LUFS (-3 per channel), 0 dBTP, DR0
        ('Slow Bloom', 4, notes([220, 262, 330, 440], 0.8, 6, 0.8), notes([330, 440, 262, 220], 0.8, 6, 0.6)),
        ('Hot Master', 3, mix(sine(110, 1), sine(331, 0.5), gain=2.5, clip=True),  # clipping, DR0
         mix(sine(111, 1), sine(329, 0.5), gain=2.5, clip=True))]),
    ('Aurora Lane', 'Échos de Café (2021)', 44100, 16, [
        ('Café Lumière', 3, lambda t: (1 + 0.6 * math.sin(TAU * 0.7 * t)) * CHORD(t),  # a quiet chord, panning
         lambda t: (1 - 0.6 * math.sin(TAU * 0.7 * t)) * CHORD(t)),
        ('Déjà Vu', 2, lambda t: (t / 2) ** 2 * 0.5 * math.sin(TAU * 440 * t), None)]),  # a swell
    ('The Ferrous Trio', 'Magnet Works (2019)', 44100, 24, [
        ('Padded Depth', 3, notes([196, 247, 294], 1.0, 2, 0.7),  # only 16 of its 24 bits used
         notes([294, 247, 196], 1.0, 2, 0.7)),
        ('True Depth', 2, mix(sine(523, 0.03), lambda t: rng.gauss(0, 0.0005)),  # all 24 bits used
         mix(sine(659, 0.03), lambda t: rng.gauss(0, 0.0005))),
        ('Brickwall', 3, lambda t: 0.97 * math.tanh(8 * math.sin(TAU * 150 * t)),  # near-square: DR0
         lambda t: 0.97 * math.tanh(8 * math.sin(TAU * 151 * t)))]),
    ('The Ferrous Trio', 'Live at the Foundry (2022)', 22050, 16, [
        ('Drum Circle', 3, lambda t: 0.8 * math.exp(-40 * (t % 0.75)) * rng.uniform(-1, 1),  # noise hits: DR high
         lambda t: 0.7 * math.exp(-45 * (t % 0.5)) * rng.uniform(-1, 1)),
        ('Encore', 2, notes([392, 523, 659, 784], 0.25, 8, 0.5), None)]),
    ('Halide', 'Low Light (2005)', 22050, 16, [
        ('Dim', 4, mix(sine(110, 0.015), sine(165, 0.015)),  # about -30 dBFS
         mix(sine(110, 0.015), sine(166, 0.015))),
        ('Afterglow', 3, notes([330, 294, 262, 247], 0.75, 3, 0.3), notes([247, 262, 294, 330], 0.75, 3, 0.3))]),
]

PLAYLISTS = {  # tracks as [album title, track title]
    'alice': [
        {'name': 'Morning Mix', 'shared': True, 'tracks': [
            ['Night Signals', 'Slow Bloom'], ['Low Light', 'Afterglow'], ['Échos de Café', 'Café Lumière']]},
        {'name': 'Test Tones', 'shared': False, 'tracks': [
            ['Night Signals', 'Full Scale'], ['Night Signals', 'Hot Master'],
            ['Magnet Works', 'Padded Depth'], ['Magnet Works', 'Brickwall']]}],
    'bob': [
        {'name': 'Loud Ones', 'shared': True, 'tracks': [
            ['Night Signals', 'Hot Master'], ['Magnet Works', 'Brickwall'], ['Live at the Foundry', 'Drum Circle']]},
        {'name': 'Quiet Hours', 'shared': False, 'tracks': [['Low Light', 'Dim'], ['Magnet Works', 'True Depth']]}],
}

def write_wav(path, rate, bits, frames, data_bits=None):
    """Stereo PCM at 16 or 24 bits. With data_bits below bits, the samples are quantised to
    data_bits and the low bits stay zero, like a 16-bit master padded to 24 bits."""
    top = (1 << ((data_bits or bits) - 1)) - 1
    shift = bits - (data_bits or bits)
    ints = array.array('h' if bits == 16 else 'i',
                       (max(-top, min(top, round(v * top))) << shift for frame in frames for v in frame))
    if sys.byteorder == 'big':
        ints.byteswap()
    data = raw = ints.tobytes()
    if bits == 24:  # keep the low 3 bytes of each little-endian 4-byte int
        data = bytearray(len(ints) * 3)
        data[0::3], data[1::3], data[2::3] = raw[0::4], raw[1::4], raw[2::4]
    width = bits // 8
    with open(path, 'wb') as f:
        f.write(struct.pack('<4sI4s4sIHHIIHH4sI', b'RIFF', 36 + len(data), b'WAVE', b'fmt ', 16, 1, 2, rate,
                            rate * 2 * width, 2 * width, bits, b'data', len(data)) + data)

def main():
    if len(sys.argv) != 2:
        sys.exit('usage: python3 stubs/sample.py DIR')
    root = sys.argv[1]
    for artist, album, rate, bits, tracks in LIBRARY:
        os.makedirs(os.path.join(root, artist, album), exist_ok=True)
        for n, (title, seconds, left, right) in enumerate(tracks, 1):
            frames = ((left(i / rate), (right or left)(i / rate)) for i in range(seconds * rate))
            write_wav(os.path.join(root, artist, album, f'{n:02d} {title}.wav'), rate, bits, frames,
                      16 if title == 'Padded Depth' else None)
    with open(os.path.join(root, 'Halide', 'Low Light (2005)', 'cover.png'), 'wb') as f:
        f.write(png(64, 64, (40, 44, 90)))  # one real cover; the other albums get generated ones
    with open(os.path.join(root, 'playlists.json'), 'w', encoding='utf-8') as f:
        json.dump(PLAYLISTS, f, ensure_ascii=False, indent=1)
    print(f'wrote {sum(len(a[4]) for a in LIBRARY)} tracks in {len(LIBRARY)} albums to {root}')

if __name__ == '__main__':
    main()
