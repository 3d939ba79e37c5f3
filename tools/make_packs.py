#!/usr/bin/env python3
"""Writes the game's resource packs under src/main/resources/res/ in the formats the code reads.

Every pack is GameMIDlet's format: a little-endian int count, count int offsets counted from the
end of that table, then the entries. One more offset, the end, follows the last entry, so
readResourceBytes can take the last entry's length. Art is blank placeholder boxes and every
sound is a silent MIDI file.
"""
import os
import re
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")


def pack(entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack("<i", len(offsets)) + b"".join(struct.pack("<i", o) for o in offsets) + b"".join(entries)


def write(name, entries):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(pack(entries))


def png(width, height, rgb):
    """A blank picture of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def midi():
    """A silent tune: a tempo and two seconds of nothing."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def text(lines):
    """UTF-16 little-endian, lines split by \\r\\n."""
    return "\r\n".join(lines).encode("utf-16-le")


HELP = [
    "【操作说明】", "4或左键:向左跑", "6或右键:向右跑",
    "2或上键:跳起", "1、3键:向左右跳", "8或下键:趴下爬行",
    "趴下时按上键站起", "5或确定键:蹲身出击", "出击可打倒前方敌人",
    "9键:快速滑行", "右软键:暂停游戏", "暂停后可返回游戏",
    "【攀爬】", "跳向崖壁可抓住", "抓住后按上键爬上",
    "按下键向下滑", "1、3键跳离崖壁", "左右键换到另一边",
    "【节奏】", "屏幕下方有音符条", "吃到音符点名的宝物",
    "就能击中这个音符", "音符漏过要扣体力", "音乐也会停下",
    "【过关】", "吃到旗帜宝物后", "出口就会出现",
    "走到出口即可过关", "有巨石或向导的关卡", "要66分才能过关",
    "体力为零失去一命", "生命用完游戏失败", "祝您游戏愉快!",
]
ABOUT = [
    "【关于本游戏】", "横版动作节奏游戏", "版本 1.0",
    "跟着音乐节奏", "收集宝物", "躲开滚落的巨石",
    "画面和声音", "都是空白占位", "仅供测试使用",
    "感谢您的游玩", "欢迎提出意见", "祝您愉快",
]
ENDING_GOOD = [
    "巨石终于停了下来", "山谷恢复了平静", "你带着宝物回家",
    "可是还有几关", "没有得到优秀评价", "再去试一试吧",
    "每一关都得到优秀", "就能看到", "真正的结局", "谢谢!",
]
ENDING_BEST = [
    "巨石终于停了下来", "山谷恢复了平静", "你带着宝物回家",
    "每一关都是优秀", "你是真正的勇士", "村里的人们",
    "为你举行了庆典", "音乐响了一整夜", "向导也来祝贺你",
    "冒险到此结束", "下次再见", "谢谢!",
]
STORY = [
    "很久以前", "山谷里住着", "一个快乐的少年", "有一天山上", "滚下了一块巨石",
    "巨石挡住了道路", "还带走了村里的", "音乐宝物", "少年决定出发", "找回所有宝物",
    "跟着音乐的节奏", "收集宝物", "小心脚下的陷阱", "冒险开始了!", "出发吧!",
]


def pictures_texts_sounds():
    blank = b""
    write("t.bin", [blank, blank,
                    png(96, 64, (40, 80, 160)), png(152, 76, (200, 200, 200)), png(142, 44, (160, 160, 160)),
                    png(128, 96, (40, 120, 60)), png(176, 40, (120, 40, 40)),
                    png(176, 65, (30, 60, 120)), png(176, 50, (30, 60, 120)), png(176, 208, (120, 100, 20))])
    write("g.bin", [text(HELP), text(ABOUT), text(ENDING_GOOD), text(ENDING_BEST), text(STORY)])
    write("u.bin", [midi() for _ in range(10)])


def le(fmt, *values):
    return struct.pack("<" + fmt, *values)


def sprite_set(argb4444, frames):
    """SpriteSet.load's format. Every frame is a box of one colour (pixel value 1 of the one
    sub-palette; 0 is clear), cut from the top-left of a sheet filled with that value."""
    out = b"\0" + le("h", len(frames))
    for width, height in frames:
        out += le("bhhBB", 0, 0, 0, width, height)
    out += le("bb", 1, 1) + le("16H", 0, argb4444, *([0] * 14))
    sheet_w = max(w for w, h in frames)
    sheet_w += sheet_w % 2
    sheet_h = max(h for w, h in frames)
    return out + le("hh", sheet_w, sheet_h) + b"\x11" * (sheet_w // 2 * sheet_h)


# Sprite sets. The UI set 1: 0 bubble corner, 17 tone marker, 25 bubble tail, 27-36 digits 0-9,
# 37 lives icon, 38 and 39 full and empty health pip, 40 score icon.
UI = [(4, 4)] * 41
UI[17] = (4, 20)
UI[25] = (8, 8)
for d in range(27, 37):
    UI[d] = (6, 8)
UI[37], UI[38], UI[39], UI[40] = (14, 14), (8, 8), (4, 4), (12, 12)
SETS = {
    0: (0xF864, [(8, 8), (8, 3)]),                       # tiles: block, platform
    1: (0xFFD4, UI),
    2: (0xF4AF, [(12, 22), (12, 14), (16, 8)]),          # hero: standing, crouching, lying
    3: (0xFE44, [(14, 14), (10, 4), (16, 24)]),          # foes, shot, cannon
    4: (0xFFE0, [(10, 10), (4, 4), (12, 6)]),            # pickups: ready, waiting, flag
    5: (0xF0FF, [(10, 10), (4, 4)]),                     # notes: note, hit note
    6: (0xFFFF, [(8, 8)]),                               # effects
    7: (0xF8C8, [(16, 24), (24, 6), (16, 8)]),           # exit, float, spring or switch
    8: (0xF999, [(24, 24), (12, 16)]),                   # rolling stone, guide
    15: (0xF222, [(176, 24)]),                           # tone bar background
}


def animation(sprite_set_id, rows, bound=64):
    """Animation.load's format. A row is (box left, right, top, bottom, frames), frames a list of
    (sprite, x, y) parts, one part a frame; setFlags picks the row."""
    groups = []
    for row in rows:
        for part in row[4]:
            if part not in groups:
                groups.append(part)
    out = le("bbh", 0, sprite_set_id, len(groups))
    for sprite, x, y in groups:
        out += le("hhbb", 1, sprite, x, y)
    out += le("ih", 0, len(rows))
    for left, right, top, bottom, frames in rows:
        out += le("bbbbh", left, right, top, bottom, len(frames))
        out += bytes(groups.index(part) for part in frames)
    return out + le("hhhh", -bound, bound, -bound, bound)


STAND, CROUCH, LIE = (0, -6, -22), (1, -6, -14), (2, -8, -8)
BOX_STAND, BOX_CROUCH, BOX_LIE = (-6, 6, -22, 0), (-6, 6, -14, 0), (-8, 8, -8, 0)
# The hero's rows, as MainActor's setFlags values name them: 0 stand, 1 walk, 2 skid, 3 rise,
# 4 top of a jump, 5 fall, 6 lie down, 7 crawl, 8 lying skid, 9 climb, 10 death, 11 hop, 12 hurt,
# 13 crouch strike (played once), 14 idle, 15 hang, 16 respawn, 17 bonus.
HERO = [BOX_STAND + ([STAND],)] * 6 + [BOX_LIE + ([LIE],)] * 3 + [BOX_STAND + ([STAND],)] * 4 \
    + [BOX_CROUCH + ([CROUCH] * 3,)] + [BOX_STAND + ([STAND],)] * 4
HERO[10] = BOX_STAND + ([STAND] * 4,)


FOE, SHOT, CANNON = (0, -7, -14), (1, -5, -4), (2, -8, -24)
READY, FLAG = (0, -5, -10), (2, -6, -6)
FLOAT = (1, -12, 0)
BOX_FOE, BOX_FLOAT = (-7, 7, -14, 0), (-12, 12, 0, 6)
# Animation i serves the actors of kind (pool) i; 26-31 also draw the tone bar.
ANIMATIONS = {
    0: animation(2, HERO),
    10: animation(7, [(-8, 8, -24, 0, [(0, -8, -24)])]),                     # exit
    16: animation(4, [(-5, 5, -10, 0, [(1, -2, -4)]), (-5, 5, -10, 0, [READY])]),  # score
    23: animation(6, [(-4, 4, -8, 0, [(0, -4, -8)] * 3)]),                   # pickup effect
    31: animation(1, [(0, 4, -20, 0, [(39, 0, -22)]), (0, 4, -20, 0, [(17, 0, -22)])]),  # marker
    1: animation(3, [BOX_FOE + ([FOE],)]),                                   # flyer
    2: animation(3, [BOX_FOE + ([FOE],)] * 2),                               # walkers: 0 pause, 1 walk
    3: animation(3, [BOX_FOE + ([FOE],)] * 2),
    4: animation(7, [(-8, 8, -8, 0, [(2, -8, -8)]), (-8, 8, -8, 0, [(2, -8, -8)] * 3)]),  # spring
    5: animation(7, [(-8, 8, -8, 0, [(2, -8, -8)])] * 2),                    # slide trigger
    6: animation(8, [(-12, 12, -24, 0, [(0, -12, -24)])]),                   # rolling stone
    7: animation(4, [(-6, 6, -6, 0, [FLAG])] * 2),                           # checkpoint
    8: animation(7, [(-8, 8, -8, 0, [(2, -8, -8)])] * 2),                    # switch
    9: animation(4, [(-6, 6, -6, 0, [FLAG])] * 2),                           # its target
    11: animation(3, [BOX_FOE + ([FOE],)]),
    12: animation(3, [BOX_FOE + ([FOE],)]),
    13: animation(3, [(-8, 8, -24, 0, [CANNON]), (-8, 8, -24, 0, [CANNON] * 3)]),       # cannon
    14: animation(7, [BOX_FLOAT + ([FLOAT],)] * 2),                          # float
    15: animation(8, [(-6, 6, -16, 0, [(1, -6, -16)])]),                     # guide
    17: animation(7, [BOX_FLOAT + ([FLOAT],), BOX_FLOAT + ([FLOAT] * 3,)]), # bouncing float
    18: animation(3, [(-5, 5, -4, 0, [SHOT]), (-5, 5, -4, 0, [SHOT] * 3)]),  # shot
    19: animation(3, [BOX_FOE + ([FOE],)]),                                  # hazard
    20: animation(6, [(-4, 4, -8, 0, [(0, -4, -8)] * 3)]),                   # kill effect
    21: animation(4, [(-5, 5, -10, 0, [READY])]),                            # health
    22: animation(4, [(-5, 5, -10, 0, [READY])]),                            # life
    24: animation(7, [BOX_FLOAT + ([FLOAT],)]),                              # lily
    25: animation(6, [(-4, 4, -8, 0, [(0, -4, -8)] * 4)]),                   # timer
}
for kind in range(26, 31):
    # The note pickups 26-30: 0 waiting, 1 ready; in the tone bar 0 a note, 2 a hit note.
    ANIMATIONS[kind] = animation(5, [(-5, 5, -10, 0, [(0, -5, -14)]), (-5, 5, -10, 0, [(0, -5, -14)]),
                                     (-5, 5, -10, 0, [(1, -2, -10)])])


TILES = {".": 0, "#": 1, "=": 2, "\\": 3, "L": 4, "/": 5, "^": 6}


def tile_map(rows):
    """TileMap.load's format: 8x8 tiles of set 0, frame 0 a block, 1 a platform, none on empty."""
    types = bytes(TILES[c] for row in rows for c in row)
    frames = bytes(0xFF if t == 0 else 1 if t == 2 else 0 for t in types)
    return le("hhhhb", 8, 8, len(rows[0]), len(rows), 0) + frames + types


def xy(value):
    """Positions in records that the code reads as hundreds and remainder."""
    return [value // 100, value % 100]


class Level:
    """One entry of s.bin, as Scene.loadScene reads it, with its map and tone track."""

    def __init__(self, rows):
        self.rows = rows
        self.sprites = []
        self.captors = []
        self.keep = []
        self.tone = []
        self.scripts = []
        self.hidden = []
        # Pools of actors that the code spawns into free slots, by kind: pool size.
        self.spawned = {23: 2}

    def sprite(self, kind, x, y, frame=0, data=(), keep=False, hidden=False):
        """A sprite record; a hidden one is in no area's list, so only a script shows it."""
        self.sprites.append(bytes([kind]) + le("hh", x, y) + bytes([frame & 0xFF, 0])
                            + bytes(d & 0xFF for d in data))
        if hidden:
            self.hidden.append(len(self.sprites) - 1)
        if keep:
            self.keep.append(len(self.sprites) - 1)
        return len(self.sprites) - 1

    def note(self, sprite, x, y, after=-1):
        """A note pickup that the tone track names; ready once the slot after is collected."""
        slot = self.sprite(26 + sprite, x, y, data=[after])
        self.tone.append((sprite, slot))
        return slot

    def scene(self, map_id):
        width, height = len(self.rows[0]) * 8, len(self.rows) * 8
        columns, lines = width // 176, height // 208
        pools = dict(self.spawned)
        for record in self.sprites:
            pools[record[0]] = pools.get(record[0], 0) + 1
        out = le("hh", 176, 208) + bytes([1, 0, map_id, len(pools)])
        for kind in sorted(pools):
            out += bytes([kind, self.spawned.get(kind, 0), min(pools[kind], 40)])
        out += bytes([len(self.captors)])
        for captor in self.captors:
            out += bytes([len(captor) - 18]) + captor
        out += bytes([len(self.sprites)])
        for record in self.sprites:
            out += bytes([len(record) - 7]) + record
        areas = []
        for area in range(columns * lines):
            ax, ay = area % columns * 176, area // columns * 208
            ids = [i for i, r in enumerate(self.sprites) if i not in self.keep + self.hidden
                   and ax - 64 <= struct.unpack("<h", r[1:3])[0] < ax + 2 * 176 + 64
                   and ay - 64 <= struct.unpack("<h", r[3:5])[0] < ay + 2 * 208 + 64]
            areas.append(ids)
        for area in range(columns * lines):
            captors = [i for i, c in enumerate(self.captors) if self.captor_area(c, area, columns)]
            out += bytes([len(captors)]) + bytes(captors)
        out += bytes([len(self.keep)]) + bytes(self.keep)
        for ids in areas:
            out += bytes([len(ids)]) + bytes(ids)
        out += bytes([len(self.scripts)])
        for script in self.scripts:
            out += le("h", len(script)) + script
        return out

    def captor(self, kind, x, y, w, h, params=(), base=(0, 0, 0)):
        """A captor record: type, lily base x and y (or a death line's y) and depth, the trigger
        rectangle, then the type's own bytes."""
        self.captors.append(bytes([kind, 0]) + le("hhhhhhhh", base[0], base[1], 0, base[2], x, y, w, h)
                            + bytes(p & 0xFF for p in params))
        return len(self.captors) - 1

    def captor_area(self, captor, area, columns):
        """Type 4 fires on every check, so it is listed only in the areas whose view can show its
        rectangle; the others test their rectangles and are listed everywhere."""
        if captor[0] != 4:
            return True
        x, y, w, h = struct.unpack("<hhhh", captor[10:18])
        ax, ay = area % columns * 176, area // columns * 208
        return ax <= x + w and x < ax + 2 * 176 and ay <= y + h and y < ay + 2 * 208

    def tone_track(self):
        return le("h", len(self.tone)) + b"".join(le("hh", sprite, slot) for sprite, slot in self.tone)


def level_8():
    rows = [
        "." * 88,
    ] * 12 + [
        "............................................========....................................",
        "............................................L#######....................................",
        "............................................L#######....................................",
        "............................................L#######....................................",
        "............................................L#######....................................",
        "................................##..........########....======..........................",
        "..............//######\\\\........##..........########....................................",
        "............//##########\\\\......##..........########....................................",
        "##################################################################^^####################",
    ] + ["#" * 88] * 5
    level = Level(rows)
    flag = 650
    hero = level.sprite(0, 24, 161, data=[0] + xy(flag) + xy(140) + [0, 0], keep=True)
    previous = -1
    for i, (sprite, x, y) in enumerate([(0, 90, 161), (1, 150, 145), (2, 230, 161), (3, 300, 161),
                                        (4, 400, 97)]):
        previous = level.note(sprite, x, y, previous)
    for x, y in [(60, 150), (72, 150), (120, 150), (470, 125), (520, 161)]:
        level.sprite(16, x, y, frame=1)
    goal = level.sprite(16, 600, 161, frame=1)
    level.sprites[hero] = level.sprites[hero][:13] + bytes([goal])
    level.sprite(10, flag, 161)
    return level


def level_10():
    rows = ["." * 132] * 12 + [
        "............................=========...............................................................................................",
        "....................................................................................................................................",
        "....................................................................................................................................",
        "....................................................................................................................................",
        "....................................................................................................................................",
        "....................................................................................................................................",
        "....................................................................................................................................",
        "...........................................................##.......................................................................",
        "###############################################################^^^^######################################################....#######",
    ] + ["#" * 121 + "...." + "#" * 7] * 5
    level = Level(rows)
    flag = 1030
    hero = level.sprite(0, 24, 161, data=[0] + xy(flag) + xy(161) + [0, 0], keep=True)
    previous = -1
    for sprite, x, y in [(1, 120, 161), (3, 330, 161), (0, 420, 161), (4, 690, 161), (2, 860, 161)]:
        previous = level.note(sprite, x, y, previous)
    level.sprite(21, 60, 161)                                       # health
    level.sprite(19, 100, 161)                                      # a hazard to jump over
    level.sprite(1, 200, 120, data=[0, 0, 0, 3, 2, 1, 1])           # flyer: box of 24 x 16 px
    level.sprite(11, 160, 161, data=[0, 0, 1, 3])                   # patrol 24 px round its start
    level.sprite(4, 232, 161)                                       # spring up to the platform
    level.sprite(16, 260, 85, frame=1)
    level.sprite(16, 280, 85, frame=1)
    level.sprite(14, 300, 130)                                      # float
    level.sprite(17, 370, 150)                                      # bouncing float
    level.sprite(13, 470, 161, frame=0x80, data=[0, 1, 2, 3, 15])   # cannon, firing left
    level.sprite(12, 540, 161, data=[0, 0, 2] + xy(500) + xy(600))  # patrol between 500 and 600
    level.sprite(2, 600, 161, data=[0, 0, 4, 1])                    # walker, 32 px each way
    level.sprite(5, 640, 161)                                       # slide trigger
    level.sprite(7, 700, 161, data=[0, 0])                          # checkpoint
    level.sprite(22, 760, 161)                                      # life
    for i in range(3):                                              # switches and their targets
        level.sprite(8, 790 + 60 * i, 161, data=[0, i, 5] + xy(820 + 60 * i) + xy(161))
        level.sprite(9, 820 + 60 * i, 161, data=[0, i])
    level.sprite(10, flag, 161)
    bridge = level.sprite(14, 330, 40, hidden=True)
    level.captor(7, 968, 150, 32, 60, base=(0, 190, 0))             # the pit's death line
    level.captor(8, 40, 120, 8, 48, [0, 0, 0] + xy(60) + xy(120) + [3])  # a timer showing 3
    level.captor(0, 80, 120, 8, 48, [0, -1, 0, -1])                 # runs script 0 once
    level.captor(3, 1000, 120, 0, 48, [1])                          # after it, counts a level on
    words = "一座浮桥出现了!".encode("utf-16-le")
    level.scripts.append(
        op(11, -1) + op(4, bridge, 330, 40)
        + bytes([0]) + op(3, 200, 0) + op(5, bridge, 330, 110) + bytes([1])
        + op(7, bridge, 1) + op(6, 0, len(words)) + words + op(10, 10) + op(2, 0, 0)
        + op(8, 0) + op(9, 0, 0, 0) + op(12, 1) + op(11, 0))
    level.spawned.update({18: 2, 20: 2, 25: 1})
    return level


def op(code, *operands):
    """A script op as Scene.runOp reads it: the code, then 2-byte operands."""
    return bytes([code]) + b"".join(le("h", v) for v in operands)


def guide_path():
    """Where the guide (Chaser) flies when nobody holds it up, one point a frame, found by running
    its update over the waypoints in Chaser.java: (x, y, vertical speed)."""
    src = open(os.path.join(os.path.dirname(OUT), "..", "java", "game", "Chaser.java")).read()
    rows = [[int(v) for v in m] for m in re.findall(r"\{\s*(-?\d+),\s*(-?\d+),\s*(-?\d+),\s*(-?\d+),\s*(-?\d+)\s*\}", src)]
    x, y, vx, vy, wp, points = 49 << 10, 1208 << 10, 1, 0, 0, []
    while vx or vy:
        tx, ty = rows[wp][1] << 10, rows[wp][2] << 10
        if (vx > 0 and x + vx >= tx) or (vx < 0 and x + vx <= tx):
            x = tx
        elif (vy > 0 and y + vy >= ty) or (vy < 0 and y + vy <= ty):
            y = ty
        else:
            x, y = x + vx, y + vy
            points.append((x >> 10, y >> 10, vy))
            continue
        vx = max(-16384, min(16384, rows[wp][3] << 10))
        vy = max(-16384, min(16384, rows[wp][4] << 10))
        wp += 1
    return points


def level_9():
    """The guide's level: a tunnel dug along the guide's flight, 1584 x 1456 px, with staggered
    platforms where the flight climbs or drops, the rolling stone's run along its bottom, and
    lilies down the shaft at x 1334."""
    cols, lines = 198, 182
    grid = [["#"] * cols for _ in range(lines)]

    def dig(x0, y0, x1, y1):
        for row in range(max(0, y0 // 8), min(lines, (y1 + 7) // 8)):
            for col in range(max(0, x0 // 8), min(cols, (x1 + 7) // 8)):
                grid[row][col] = "."
    path = guide_path()
    climbing = set()
    for x, y, vy in path:
        # Heights go in steps of 16 px, so every step in a floor is one jump and no single tile
        # juts out.
        y = (y + 8) // 16 * 16
        dig(x - 32, y - 48, x + 32, y + 8)
        if vy and not 1280 <= x <= 1390:
            climbing.update((col, row) for col in range((x - 32) // 8, (x + 32) // 8)
                            for row in range((y - 48) // 8, (y + 8) // 8))
    for col, row in climbing:
        if row % 3 == 0 and (col // 5 + row // 3) % 2 == 0 and grid[row][col] == ".":
            grid[row][col] = "="
    dig(0, 1150, 100, 1240)                  # the start room
    dig(990, 1205, 1560, 1296)               # the rolling stone's run
    dig(1000, 1150, 1064, 1296)
    dig(216, 600, 280, 664)                  # room for the second checkpoint the guide knows
    level = Level(["".join(r) for r in grid])
    hero = level.sprite(0, 14, 1234, data=[0] + xy(1497) + xy(140) + [0, 0], keep=True)
    level.sprite(15, 49, 1208, frame=0x80, keep=True)        # the guide
    level.sprite(6, 990, 1295, keep=True)                    # the rolling stone
    for x, y in [(1021, 1294), (248, 655)]:                  # checkpoints the guide knows
        level.sprite(7, x, y, data=[0, 0])
    for x in (1150, 1290, 1420):                             # walkers in the stone's way
        level.sprite(3, x, 1297, data=[0, 0, 2, 1])
    previous = -1
    for i, step in enumerate(range(30, 330, 60)):
        x, y, _ = path[step]
        previous = level.note(i % 5, x, level_floor(grid, x, y), previous)
    for step in range(340, len(path) - 40, 16):
        x, y, _ = path[step]
        level.sprite(16, x, level_floor(grid, x, y), frame=1)
    level.sprite(10, 1497, level_floor(grid, 1497, 128))
    # Captors: 5 starts the stone behind the hero, 6 stops it, 4 sends lilies down the shaft.
    level.captor(5, 1030, 1200, 16, 100, xy(990) + xy(1295))
    level.captor(6, 1470, 1200, 30, 100)
    level.captor(4, 1290, 880, 90, 260, [2, 0, 0, 5, 2], base=(1310, 900, 1130))
    level.spawned.update({20: 2, 24: 8})
    return level


def level_floor(grid, x, y):
    """The top of the first floor or platform under (x, y), where a pickup stands."""
    row = y // 8
    while grid[row][x // 8] == ".":
        row += 1
    return row * 8


def levels():
    empty = b""
    made = {8: level_8(), 9: level_9(), 10: level_10()}
    write("s.bin", [made[i].scene(i - 8) if i in made else empty for i in range(11)])
    write("m.bin", [tile_map(made[i].rows) for i in (8, 9, 10)])
    write("tone.bin", [made[i].tone_track() for i in (8, 9, 10)])
    write("a.bin", [ANIMATIONS.get(i, empty) for i in range(32)])
    write("r.bin", [sprite_set(*SETS[i]) if i in SETS else empty for i in range(16)])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    pictures_texts_sounds()
    levels()
