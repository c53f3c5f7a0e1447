#!/usr/bin/env python3
"""Moves the app's resource types down by one in a resource apk made by Debian's aapt.

aapt always gives type 1 of a package to attr, while R.java (which the code keeps) starts with
drawable at 0x7f01. res/values/public.xml therefore pins every id one type higher; this step drops
the empty attr type and lowers every 0x7fTT.... id to 0x7f(TT-1).... in resources.arsc and in every
compiled XML file, so the apk holds exactly R.java's values.

Usage: retype.py in.ap_ out.ap_
"""
import struct
import sys
import zipfile

REFERENCES = {1, 2, 7, 8}  # Res_value types that hold a resource id


def lower(ident):
    return ident - 0x10000 if ident >> 24 == 0x7f and (ident >> 16) & 0xff > 1 else ident


def value(data, at):
    """Lowers the Res_value at `at` if it refers to a resource."""
    if data[at + 3] in REFERENCES:
        struct.pack_into('<I', data, at + 4, lower(struct.unpack_from('<I', data, at + 4)[0]))


def chunks(data, start, end):
    while start < end:
        kind, header, size = struct.unpack_from('<HHI', data, start)
        yield start, kind, header, size
        start += size


def xml(blob):
    data = bytearray(blob)
    for at, kind, header, size in chunks(data, 8, len(data)):
        if kind == 0x0102:  # start element: lower the typed value of each attribute
            ext = at + header
            first, each, count = struct.unpack_from('<HHH', data, ext + 8)
            for i in range(count):
                value(data, ext + first + i * each + 12)
        elif kind == 0x0104:  # CDATA
            value(data, at + header + 4)
    return bytes(data)


def pool(names):
    """A UTF-16 string pool holding the given type names."""
    body = b''
    offsets = []
    for name in names:
        offsets.append(len(body))
        body += struct.pack('<H', len(name)) + name.encode('utf-16-le') + b'\0\0'
    body += b'\0' * (-len(body) % 4)
    start = 28 + 4 * len(names)
    return struct.pack('<HHIIIIII', 1, 28, start + len(body), len(names), 0, 0, start, 0) \
        + struct.pack('<%dI' % len(names), *offsets) + body


def strings(data, at):
    count, _, flags, start = struct.unpack_from('<IIII', data, at + 8)
    result = []
    for i in range(count):
        p = at + start + struct.unpack_from('<I', data, at + 28 + 4 * i)[0]
        if flags & 0x100:  # UTF-8: char count, byte count, bytes
            p += 2 if data[p] & 0x80 else 1
            n = data[p] & 0x7f
            result.append(data[p + 1:p + 1 + n].decode())
        else:
            n = struct.unpack_from('<H', data, p)[0]
            result.append(data[p + 2:p + 2 + 2 * n].decode('utf-16-le'))
    return result


def types(data, at, size):
    """Lowers the ids inside one ResTable_type chunk."""
    header = struct.unpack_from('<H', data, at + 2)[0]
    count, entries = struct.unpack_from('<II', data, at + 12)
    for i in range(count):
        offset = struct.unpack_from('<I', data, at + header + 4 * i)[0]
        if offset == 0xFFFFFFFF:
            continue
        e = at + entries + offset
        entry_size, flags = struct.unpack_from('<HH', data, e)
        if flags & 1:  # map entry: parent, then count maps of name + value
            parent, maps = struct.unpack_from('<II', data, e + 8)
            struct.pack_into('<I', data, e + 8, lower(parent))
            for m in range(maps):
                p = e + entry_size + 12 * m
                struct.pack_into('<I', data, p, lower(struct.unpack_from('<I', data, p)[0]))
                value(data, p + 4)
        else:
            value(data, e + entry_size)


def table(blob):
    data = bytearray(blob)
    out = bytearray(data[:12])
    for at, kind, header, size in chunks(data, 12, len(data)):
        if kind != 0x0200:  # global string pool
            out += data[at:at + size]
            continue
        type_at = at + struct.unpack_from('<I', data, at + 268)[0]
        key_at = at + struct.unpack_from('<I', data, at + 276)[0]
        names = strings(data, type_at)
        assert names[0] == 'attr', names
        package = bytearray(data[at:at + header])
        body = pool(names[1:])
        struct.pack_into('<I', package, 268, header)
        struct.pack_into('<I', package, 272, len(names) - 1)
        struct.pack_into('<I', package, 276, header + len(body))
        body += data[key_at:key_at + struct.unpack_from('<I', data, key_at + 4)[0]]
        rest = key_at + struct.unpack_from('<I', data, key_at + 4)[0]
        for c, ckind, _, csize in chunks(data, rest, at + size):
            if data[c + 8] == 1:  # the empty attr type goes
                continue
            data[c + 8] -= 1
            if ckind == 0x0201:
                types(data, c, csize)
            body += data[c:c + csize]
        package += body
        struct.pack_into('<I', package, 4, len(package))
        out += package
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)


def main(source, target):
    with zipfile.ZipFile(source) as apk, zipfile.ZipFile(target, 'w') as result:
        for item in apk.infolist():
            blob = apk.read(item)
            if item.filename == 'resources.arsc':
                blob = table(blob)
            elif item.filename.endswith('.xml') and blob[:2] == b'\x03\x00':
                blob = xml(blob)
            result.writestr(item, blob)


if __name__ == '__main__':
    main(*sys.argv[1:3])
