#!/usr/bin/env python3
"""Packs the texts in src/main/resources-src/lng into src/main/resources/lng.

Usage: python3 tools/pack_lng.py [--check]
--check writes nothing and fails when the packed file differs from the sources.

The packed file is the one SaveData.loadStrings reads: a table of big-endian 4-byte offsets
from the start of the file, one per block, then the blocks. Block 0 is set 0 (common.txt);
block language * 3 + set holds set 1, 2 or 3 of a language (LANGUAGES, in menu order). The
blocks are stored smallest first: loadStrings does not check what skip() skipped, and a
buffered stream skips only up to the end of its 8192-byte buffer, so each block should start
within 8192 bytes of its table entry (the packer warns when one does not). A block
is a short string count, a short longest length, one length per string (a byte, or for 128 and
more the low 7 bits with the high bit set and then the length >> 7), then the string bytes,
one byte per character (ISO-8859-1).
"""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCES = os.path.join(ROOT, "src", "main", "resources-src", "lng")
OUTPUT = os.path.join(ROOT, "src", "main", "resources", "lng")
LANGUAGES = ["en", "fr"]
# Start slot and count of sets 0-3 in GameCore.strings (SaveData.stringOffsets/stringCounts).
SETS = [(0, 40), (40, 91), (131, 190), (321, 69)]


def read_texts(name, first, last):
    """Reads "INDEX TEXT" lines; returns {index: text} for indexes first..last."""
    texts = {}
    path = os.path.join(SOURCES, name)
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line.strip() or line.startswith("#"):
                continue
            index, _, text = line.partition(" ")
            where = "%s:%d" % (name, number)
            if not index.isdigit() or not first <= int(index) <= last:
                sys.exit("%s: index must be %d..%d" % (where, first, last))
            if int(index) in texts:
                sys.exit("%s: index %s given twice" % (where, index))
            if len(text) >= 2 and text[0] == '"' and text[-1] == '"':
                text = text[1:-1]
            try:
                text.encode("iso-8859-1")
            except UnicodeEncodeError:
                sys.exit("%s: character outside ISO-8859-1" % where)
            texts[int(index)] = text
    return texts


def block(texts, start, count):
    strings = [texts.get(start + i, "").encode("iso-8859-1") for i in range(count)]
    data = struct.pack(">hh", count, max(len(s) for s in strings))
    for s in strings:
        if len(s) < 128:
            data += bytes([len(s)])
        else:
            data += bytes([0x80 | len(s) & 0x7F, len(s) >> 7])
    return data + b"".join(strings)


def pack():
    blocks = [block(read_texts("common.txt", 0, 39), *SETS[0])]
    indexes = None
    for language in LANGUAGES:
        texts = read_texts(language + ".txt", 40, 389)
        if indexes is not None and set(texts) != indexes:
            sys.exit("%s.txt: indexes differ from %s.txt: %s" % (
                language, LANGUAGES[0], sorted(set(texts) ^ indexes)))
        indexes = set(texts)
        blocks += [block(texts, *s) for s in SETS[1:]]
    order = sorted(range(len(blocks)), key=lambda i: len(blocks[i]))
    offsets = [0] * len(blocks)
    offset = 4 * len(blocks)
    for i in order:
        offsets[i] = offset
        if offset > 8192 + 4 * i:
            print("warning: block %d starts at %d, past a buffered stream's reach" % (i, offset),
                  file=sys.stderr)
        offset += len(blocks[i])
    table = b"".join(struct.pack(">i", o) for o in offsets)
    return table + b"".join(blocks[i] for i in order)


def main():
    data = pack()
    if "--check" in sys.argv[1:]:
        with open(OUTPUT, "rb") as f:
            if f.read() != data:
                sys.exit("%s is out of date: run python3 tools/pack_lng.py" % OUTPUT)
        return
    with open(OUTPUT, "wb") as f:
        f.write(data)
    print("wrote %s (%d bytes)" % (OUTPUT, len(data)))


if __name__ == "__main__":
    main()
