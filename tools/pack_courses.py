#!/usr/bin/env python3
"""Packs src/main/resources-src/courses.txt into src/main/resources/levels and .../missions.

Usage: python3 tools/pack_courses.py [--check]
--check writes nothing and fails when the packed files differ from the source.

levels (RaceScene.loadLevel, big-endian): one int per course, the byte offset of its data; per
course a short segment count and per segment 6 ints (start, length, curve, slope step, slope
min, slope max; positions in track units, 8192 a slice) and 2 shorts (flags, 0: no trackside
shapes); a short object count and per object 6 ints (type, frame, position, x in percent,
owner, height); a short lane count and per lane 9 ints (start, length, x0, x1, y0, y1, width,
0, kind).
missions (RaceScene.loadMissions, text): per course its mission count (one digit), '*', the
target, then per mission a space (the end of a number is read past), '#', the type's letter,
'$', the reward's letter and the numbers (time, position in slices, target, and for types 1
and 4 the extra number).
"""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCE = os.path.join(ROOT, "src", "main", "resources-src", "courses.txt")
LEVELS = os.path.join(ROOT, "src", "main", "resources", "levels")
MISSIONS = os.path.join(ROOT, "src", "main", "resources", "missions")
SLICE = 8192
TYPE_CHARS = "ABCDEFGHIJK"   # RaceScene.missionTypeChars
REWARD_CHARS = "ABCD"        # RaceScene.rewardChars
NUMBERS = [3, 4, 3, 3, 4, 3, 3, 3, 3, 3, 3]  # RaceScene.missionParamCounts
USABLE = (0, 1, 3, 4, 6)     # loadMissions turns 2, 5, 7, 8, 9 and 10 into type 0


def fail(where, message):
    sys.exit("%s: %s" % (where, message))


def read():
    courses = []
    with open(SOURCE) as f:
        for number, line in enumerate(f, 1):
            words = line.split("#")[0].split()
            if not words:
                continue
            where = "courses.txt:%d" % number
            try:
                values = [int(w) for w in words[1:]]
            except ValueError:
                fail(where, "numbers expected")
            if words[0] == "course":
                if values != [len(courses)]:
                    fail(where, "courses must be numbered 0 to 5 in order")
                courses.append({"target": [], "seg": [], "obj": [], "lane": [], "mission": []})
            elif words[0] in ("target", "seg", "obj", "lane", "mission") and courses:
                courses[-1][words[0]].append((where, values))
            else:
                fail(where, "unknown line")
    if len(courses) != 6:
        fail("courses.txt", "six courses expected")
    return courses


def check(course):
    slices = sum(v[0] for _, v in course["seg"])
    for where, v in course["seg"]:
        if len(v) != 5 or v[0] < 1 or not -5 <= v[1] <= 5 or not 0 <= v[3] <= v[4]:
            fail(where, "seg SLICES CURVE(-5..5) STEP MIN MAX with 0 <= MIN <= MAX")
    last = slices - course["seg"][-1][1][0]
    count = len(course["mission"])
    if not 1 <= count <= 9:
        fail(course["seg"][0][0], "1 to 9 missions per course")
    at = [v[0] for _, v in course["obj"]]
    for where, v in course["obj"]:
        if not 3 <= len(v) <= 6 or not 1 <= v[0] < last or not 0 <= v[1] <= 17:
            fail(where, "obj SLICE TYPE X [FRAME [OWNER [HEIGHT]]] before the last segment")
        if v[1] in (7, 8, 9, 10) and not (len(v) > 4 and v[4] < count):
            fail(where, "a mission object needs its mission as OWNER")
    if at != sorted(at):
        fail(course["obj"][0][0], "objects must be in slice order")
    # The race keeps the objects ahead in a ring of 20; at most 9 slices of them are ahead.
    if any(sum(1 for a in at if s <= a < s + 9) > 12 for s in range(slices)):
        fail(course["obj"][0][0], "more than 12 objects within 9 slices")
    for where, v in course["lane"]:
        if len(v) != 8 or v[0] < 1 or v[0] + v[1] > last or v[7] not in (0, 1, 2):
            fail(where, "lane SLICE SLICES X0 X1 Y0 Y1 WIDTH KIND(0..2) before the last segment")
    if any(sum(1 for _, v in course["lane"] if v[0] <= s < v[0] + v[1]) > 4 for s in range(slices)):
        fail(course["lane"][0][0], "more than 4 lanes side by side")
    previous = 0
    for where, v in course["mission"]:
        if len(v) < 2 or v[1] not in USABLE or len(v) != 3 + NUMBERS[v[1]] - 1 or v[2] not in (1, 2, 3):
            fail(where, "mission SLICE TYPE(0, 1, 3, 4, 6) REWARD(1..3) TIME TARGET [EXTRA]")
        if not previous < v[0] < last - 4:
            fail(where, "markers must be in slice order and apart")
        previous = v[0] + 5


def pack_level(course):
    data = struct.pack(">h", len(course["seg"]))
    start = 0
    for _, (length, curve, step, low, high) in course["seg"]:
        data += struct.pack(">6i2h", start, length * SLICE, curve, step, low, high, 0, 0)
        start += length * SLICE
    data += struct.pack(">h", len(course["obj"]))
    for _, v in course["obj"]:
        slice_, kind, x = v[:3]
        frame, owner, height = (v[3:] + [0, 99, 0][len(v) - 3:])[:3]
        data += struct.pack(">6i", kind, frame, slice_ * SLICE, x, owner, height)
    data += struct.pack(">h", len(course["lane"]))
    for _, (slice_, length, x0, x1, y0, y1, width, kind) in course["lane"]:
        data += struct.pack(">9i", slice_ * SLICE, length * SLICE, x0, x1, y0, y1, width, 0, kind)
    return data


def pack_missions(course):
    text = "%d*%d" % (len(course["mission"]), course["target"][0][1][0])
    for _, v in course["mission"]:
        slice_, kind, reward, time, target = v[:5]
        text += " #%s$%s%d %d %d" % (TYPE_CHARS[kind], REWARD_CHARS[reward], time, slice_, target)
        text += "".join(" %d" % n for n in v[5:])
    return text + "\n"


def pack():
    courses = read()
    blocks = []
    for course in courses:
        check(course)
        blocks.append(pack_level(course))
    offset = 4 * len(blocks)
    table = b""
    for b in blocks:
        table += struct.pack(">i", offset)
        offset += len(b)
    return table + b"".join(blocks), "".join(pack_missions(c) for c in courses).encode()


def main():
    outputs = zip((LEVELS, MISSIONS), pack())
    for path, data in outputs:
        if "--check" in sys.argv[1:]:
            with open(path, "rb") as f:
                if f.read() != data:
                    sys.exit("%s is out of date: run python3 tools/pack_courses.py" % path)
            continue
        with open(path, "wb") as f:
            f.write(data)
        print("wrote %s (%d bytes)" % (path, len(data)))


if __name__ == "__main__":
    main()
