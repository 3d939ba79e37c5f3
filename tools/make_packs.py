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


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    pictures_texts_sounds()
