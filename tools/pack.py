#!/usr/bin/env python3
"""Packs each folder <src>/<name>/ into <out>/<name>.dat in the format that
ralrarex.android.util.ResourcePack reads (all integers big-endian):
  int 0 (ignored), int dataSize, int count,
  count x (int nameLength, name bytes), count x int offset, count x int size,
  count flag bytes (0 = stored), then dataSize bytes of data in which each
  entry stands at its offset as int length followed by its bytes.
Usage: python3 tools/pack.py src/main/packs target/classes
"""
import os
import struct
import sys


def pack(folder):
    names = sorted(n for n in os.listdir(folder) if os.path.isfile(os.path.join(folder, n)))
    data = bytearray()
    offsets, sizes = [], []
    for name in names:
        with open(os.path.join(folder, name), 'rb') as f:
            body = f.read()
        offsets.append(len(data))
        sizes.append(len(body))
        data += struct.pack('>i', len(body)) + body
    out = bytearray(struct.pack('>iii', 0, len(data), len(names)))
    for name in names:
        raw = name.encode('utf-8')
        out += struct.pack('>i', len(raw)) + raw
    for value in offsets:
        out += struct.pack('>i', value)
    for value in sizes:
        out += struct.pack('>i', value)
    out += bytes(len(names))
    out += data
    return bytes(out)


def main(src, dst):
    os.makedirs(dst, exist_ok=True)
    for name in sorted(os.listdir(src)):
        folder = os.path.join(src, name)
        if os.path.isdir(folder):
            with open(os.path.join(dst, name + '.dat'), 'wb') as f:
                f.write(pack(folder))


if __name__ == '__main__':
    if len(sys.argv) != 3:
        sys.exit('usage: pack.py <packs-dir> <out-dir>')
    main(sys.argv[1], sys.argv[2])
