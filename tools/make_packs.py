#!/usr/bin/env python3
"""Writes the game's resource packs under src/main/resources/res/ in the formats the code reads.

Every pack is GameMIDlet's format: a little-endian int count, count int offsets counted from the
end of that table, then the entries. One more offset, the end, follows the last entry, so
readResourceBytes can take the last entry's length. Art is blank placeholder boxes and every
sound is a silent MIDI file.
"""
import os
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


def foe(rows, sprite=(0, -7, -14), box=(-7, 7, -14, 0), frames=1):
    return [box + ([sprite] * frames,)] * rows


ANIMATIONS = {
    0: animation(2, HERO),
    10: animation(7, foe(1, (0, -8, -24), (-8, 8, -24, 0))),                  # exit
    16: animation(4, [(-5, 5, -10, 0, [(1, -2, -4)]), (-5, 5, -10, 0, [(0, -5, -10)])]),
    23: animation(6, [(-4, 4, -8, 0, [(0, -4, -8)] * 3)]),                   # pickup effect
    31: animation(1, [(0, 4, -20, 0, [(39, 0, -22)]), (0, 4, -20, 0, [(17, 0, -22)])]),  # marker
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
        # Pools of actors that the code spawns into free slots, by kind: pool size.
        self.spawned = {23: 2}

    def sprite(self, kind, x, y, frame=0, data=(), keep=False):
        self.sprites.append(bytes([kind]) + le("hh", x, y) + bytes([frame & 0xFF, 0])
                            + bytes(d & 0xFF for d in data))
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
            ids = [i for i, r in enumerate(self.sprites) if i not in self.keep
                   and ax - 64 <= struct.unpack("<h", r[1:3])[0] < ax + 2 * 176 + 64
                   and ay - 64 <= struct.unpack("<h", r[3:5])[0] < ay + 2 * 208 + 64]
            areas.append(ids)
        for area in range(columns * lines):
            captors = [i for i, c in enumerate(self.captors) if self.captor_area(c, area, columns)]
            out += bytes([len(captors)]) + bytes(captors)
        out += bytes([len(self.keep)]) + bytes(self.keep)
        for ids in areas:
            out += bytes([len(ids)]) + bytes(ids)
        return out

    def captor_area(self, captor, area, columns):
        return True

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


def levels():
    empty = b""
    made = {8: level_8(), 9: level_8(), 10: level_8()}
    write("s.bin", [made[i].scene(i - 8) if i in made else empty for i in range(11)])
    write("m.bin", [tile_map(made[i].rows) for i in (8, 9, 10)])
    write("tone.bin", [made[i].tone_track() for i in (8, 9, 10)])
    write("a.bin", [ANIMATIONS.get(i, empty) for i in range(32)])
    write("r.bin", [sprite_set(*SETS[i]) if i in SETS else empty for i in range(16)])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    pictures_texts_sounds()
    levels()
