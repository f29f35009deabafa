#!/usr/bin/env python3
"""Writes every resource file the game loads into src/main/resources.

Run from the project root:  python3 tools/make_resources.py

All data files are big-endian DataInputStream layouts, as read by GameContext (loadTexts,
loadWaves, loadPalettedImage, loadAlbumResource, stageLoadStep), LevelData, StageScores,
SaveFile and ChunkTable. Art and sound are placeholders: every image is one plain grey (the block
tiles two: the empty cell and the blocks) and every phrase file is a few bytes.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def i32(*values):
    return struct.pack(">%di" % len(values), *values)


def utf(text):
    """DataOutputStream.writeUTF for plain ASCII text."""
    data = text.encode("ascii")
    assert b"\0" not in data and len(data) < 65536
    return struct.pack(">H", len(data)) + data


def utf_table(lines):
    """short count; count x UTF (TB_TextRes.bin, TB_Staffroll.bin)."""
    return struct.pack(">h", len(lines)) + b"".join(utf(s) for s in lines)


# ---------------------------------------------------------------------------------------------
# /TB_TextRes.bin: texts[0..359]
ACTIONS = ["Left", "Right", "Soft drop", "Hard drop", "Rotate L", "Rotate R", "Hold"]


def key_names(key_type):
    """Key names per action row for key type 0-7 (GameController.setKeyMap masks)."""
    soft = "SOFT L" if key_type < 4 else "SOFT R"
    hard, rot_l, rot_r, hold = [
        ("2/UP", "1/9/*", "3/5/7/#/FIRE", "0/" + soft),
        ("1/9/*", "2/UP", "3/5/7/#/FIRE", "0/" + soft),
        ("2/UP", "0/1/*", "5/FIRE", "3/#/" + soft),
        ("3/#/" + soft, "2/UP", "5/FIRE", "0/1/*"),
    ][key_type % 4]
    return ["4/LEFT", "6/RIGHT", "8/DOWN", hard, rot_l, rot_r, hold]


SOFT_LABELS = [  # texts[64..76]; getText(id) = texts[fxIds[id]]
    "OK", "Back", "Back", "Skip", "Drop", "Hold", "Pause",
    "Menu", "Online", "Select", "Set", "Quit", "OK",
]
SETTINGS_HELP = [  # texts[77..82]
    "Show where the piece lands.",
    "Set the sound volume.",
    "Music for Normal mode.",
    "Turn vibration on or off.",
    "Choose which keys do what.",
    "Return to the previous menu.",
]
MAIN_MENU_HELP = [  # texts[84..91]
    "Endless play. Level: L/R",
    "Music stage course. Level: L/R",
    "One stage. Level: L/R",
    "Watch a saved stage replay.",
    "Change the game settings.",
    "See the best records.",
    "Learn how to play.",
    "Return to the title screen.",
]
PAUSE_MENU_HELP = [  # texts[92..96]
    "Go back to the game.",
    "Change the game settings.",
    "See the best records.",
    "Learn how to play.",
    "Give up this game.",
]
DIALOG_TEXTS = [  # texts[97..126]
    "Quit the game?", "Yes", "No",                      # 97-99
    "Save a replay", "of this stage?",                  # 100-101
    "Overwrite the saved", "replay of this stage?",     # 102-103
    "Replay saved.", "",                                # 104-105
    "Use this music", "in Normal mode?",                # 106-107
    "Rhythm bonus", "pts",                              # 108-109 bonus goal
    "lines", ".",                                       # 110-111 lines goal
    "four-line clears", ".",                            # 112-113 four-line goal
    "points", ".",                                      # 114-115 points goal
    "", "",                                             # 116-117
    " or more", "",                                     # 118 goal mark, 119
    " - stay below", "or",                              # 120 "below" mark, 121 separator
    "", "",                                             # 122-123
    "Retry?", "Tickets", " left",                       # 124-126 retry prompt
]
HELP_PAGES = [  # (title, body lines); titles texts[127..155], bodies texts[157 + 7 * page ...]
    ("Controls", ["4/6 or LEFT/RIGHT move the piece.", "Hold 8 or DOWN to drop it faster.",
                  "Rotate, hold and hard drop keys", "depend on the key type chosen in",
                  "Settings. The soft key labels", "at the bottom show hold and pause."]),
    ("The field", ["Pieces fall into a field 10 blocks", "wide and 20 blocks high.",
                   "Fill a row from edge to edge to", "clear it. The game ends when a new",
                   "piece has no room to appear."]),
    ("Rotation", ["Pieces turn a quarter turn left or", "right. Near walls and blocks a piece",
                  "tries a few nearby spots, so it can", "often turn in tight places."]),
    ("Hard drop", ["The hard drop key drops the piece", "straight down and locks it at once.",
                   "It scores 2 points per row fallen.", "A soft drop scores 1 point per row."]),
    ("Locking", ["A piece that lands can still move", "for half a second. Each move or turn",
                 "made while resting uses one of 15", "moves; then the piece locks."]),
    ("Hold", ["The hold key puts the piece aside", "and brings out the held one.",
              "If the piece coming out has no room,", "the game ends."]),
    ("Next pieces", ["The next three pieces are shown", "beside the field. Every seven pieces",
                     "bring one of each shape."]),
    ("Ghost piece", ["The ghost shows where the piece", "will land. Turn it on or off in",
                     "Settings."]),
    ("Line clears", ["Clear up to four rows at once.", "More rows at once score more points."]),
    ("Four-line clear", ["Clearing four rows at once is the", "best move and scores the most.",
                         "Some stages ask for a number of", "four-line clears."]),
    ("Levels", ["In Normal mode the level rises as", "you clear lines, and pieces fall",
                "faster. There are 15 levels. Pick", "the start level with LEFT/RIGHT",
                "in the main menu."]),
    ("Score", ["Points come from line clears, drops", "and spins. Higher levels give",
               "more points."]),
    ("Spin move 1", ["Turn a piece into a tight gap."]),
    ("Spin move 2", ["A spin can clear rows too."]),
    ("Spin move 3", ["Spins score extra points."]),
    ("Spin move 4", ["Watch the piece turn into place."]),
    ("Special piece", ["In Normal mode a special piece can", "appear after the first minute.",
                       "Its spins score double."]),
    ("Normal mode", ["Play on and on. Clear lines to", "raise the level. After level 15",
                     "you may go on without scoring."]),
    ("Stage course", ["Play the stages in order, one song", "each. A stage lasts 120 seconds.",
                      "Its goals are shown before it", "starts. Meet them to go on."]),
    ("Stage goals", ["Goals ask for lines, four-line", "clears, rhythm bonus or points.",
                     "A goal marked 'stay below' must", "not be reached."]),
    ("Rhythm notes", ["Notes scroll down beside the field", "to the beat of the song. Hard drop",
                      "or land a piece as a note reaches", "the line at the bottom."]),
    ("Rhythm bonus", ["Good timing on a four-line clear", "adds to the rhythm bonus."]),
    ("Retry tickets", ["Missed a goal? Use a ticket to", "play the stage again. Easier",
                       "courses give more tickets."]),
    ("Courses", ["Clear a course to open the next.", "Harder courses ask for more."]),
    ("Endings", ["Clear enough lines over the course", "to reach the last stage and see",
                 "the full ending."]),
    ("Single stage", ["Play any stage you have reached", "in the stage course."]),
    ("Replays", ["After clearing a stage you may", "save a replay of it. Watch it in",
                 "Replay mode from the main menu."]),
    ("Records", ["The top five results of each mode", "are kept. Select a rank to see",
                 "its details."]),
    ("Settings", ["Ghost, volume, music, vibration", "and key type. Settings are saved."]),
]


def texts():
    t = [":"] + ACTIONS                                   # 0 separator, 1-7 action names
    for key_type in range(8):                             # 8-63 key names
        t += key_names(key_type)
    t += SOFT_LABELS + SETTINGS_HELP + ["Default music"]  # 64-76, 77-82, 83
    t += MAIN_MENU_HELP + PAUSE_MENU_HELP + DIALOG_TEXTS  # 84-91, 92-96, 97-126
    assert len(t) == 127
    t += [title for title, _ in HELP_PAGES] + [""]        # 127-155, 156 unused
    for _, body in HELP_PAGES:                            # 157-359
        assert len(body) <= 7 and all(len(line) <= 38 for line in body)
        t += body + [""] * (7 - len(body))
    assert len(HELP_PAGES) == 29 and len(t) == 360
    return t


STAFF_ROLL = [
    "STAFF", "Game design", "The design team", "Program", "The program team",
    "Graphics", "The art team", "Sound", "The sound team", "Special thanks",
    "Everyone who played", "Thank you for playing",
]

# ---------------------------------------------------------------------------------------------
# /albumList.bin and /condition.bin
STAGES = 8                  # album items = stage count = bgm00..bgm07
COURSES = 5                 # course indices 0..4
SONG_TITLES = ["Stage %d" % (i + 1) for i in range(STAGES)]

# Goal row: (lines, fourLineClears, bonus, pointUnit, type); a value <= 0 is no goal.
# Type 0: all goals reached; 1: any one; 6/7/8/9: all, but points/bonus/four-line/lines must
# stay below; 10: lines reached and the others below.
SPECIAL_GOALS = {
    (1, 3): (16, 2, 0, 0, 1),
    (1, 6): (20, 0, 0, 2000, 0),
    (2, 2): (12, 0, 0, 5000, 6),
    (2, 5): (20, 1, 0, 0, 10),
    (3, 3): (0, 2, 4, 0, 0),
    (3, 6): (24, 1, 0, 0, 8),
    (4, 2): (10, 2, 0, 0, 9),
    (4, 5): (0, 3, 8, 0, 1),
    (4, 7): (30, 2, 4, 3000, 0),
}
LINE_QUOTAS = [100, 120, 140, 160, 180]  # lines over the course needed before the last stage


def goal(course, stage):
    if (course, stage) in SPECIAL_GOALS:
        return SPECIAL_GOALS[(course, stage)]
    first_four_line_stage = 7 if course == 0 else 4
    return (6 + 2 * stage + 3 * course, 1 if stage >= first_four_line_stage else 0, 0, 0, 0)


def album_list():
    data = utf("Stage songs") + b"".join(utf("") for _ in range(4))
    data += struct.pack(">bbb", STAGES, 0, 0) + utf("")
    return data + b"".join(utf(title) for title in SONG_TITLES)


def condition():
    data = i32(STAGES, COURSES, 4)           # conditionCount = 4 + 1
    for course in range(COURSES):
        for stage in range(STAGES):
            row = goal(course, stage)
            assert any(v > 0 for v in row[:4])
            data += i32(*row)
    return data + i32(*LINE_QUOTAS)


# ---------------------------------------------------------------------------------------------
# /infoBgm0N.bin (SaveFile.load): header h0..h4, then two blocks {c0, c1, c2, table A, table B}.
# ChunkTable: int nChunks; nChunks x c2 x {byte soundIdx, int lengthMs, byte noteType};
# int nOrder; nOrder x byte chunk index.
SE_COUNT, ROTATE_COUNT, HARD_DROP_COUNT = 5, 2, 2
STAGE_FILES = SE_COUNT + ROTATE_COUNT + HARD_DROP_COUNT      # h1: /bgm0S/3.bin onwards
BEAT_MS = [500, 480, 520, 500, 460, 500, 540, 500]            # per infoBgm file
STEPS = 4                                                     # c2 notes per chunk (one bar)
SONG_MS = 120000


def chunk_table(beat_ms, orders):
    chunks = [[0, 1, 0, 1], [1, 0, 1, 0]]   # sound index per step (< rotate/hard-drop count)
    data = i32(len(chunks))
    for sounds in chunks:
        data += b"".join(struct.pack(">bib", s, beat_ms, 1) for s in sounds)   # noteType 1
    return data + i32(orders) + bytes(i % len(chunks) for i in range(orders))


def info_bgm(beat_ms):
    orders = math.ceil(SONG_MS / (beat_ms * STEPS)) + 2       # a little past the 120 s song
    notes = orders * STEPS
    assert notes <= 512
    # c0 = section count = every note (RhythmNoteTrack stops at c0 - 1), c1 = steps per bar,
    # c2 = notes per chunk. A and B share one chunk position, so both get the same order count.
    block = i32(notes, STEPS, STEPS) + chunk_table(beat_ms, orders) * 2   # tables A and B
    return i32(100, STAGE_FILES, 0, ROTATE_COUNT, HARD_DROP_COUNT) + block * 2


# ---------------------------------------------------------------------------------------------
# /wave0.bin: short n; n x int (skipped); n x {int len; short w; short h; len bytes, 1 bpp}
def wave():
    frames, w, h = 8, 80, 60
    row_bytes = (w + 7) // 8
    out = []
    for f in range(frames):
        bits = bytearray(row_bytes * h)
        for bar in range(10):                            # 6 px bars, 2 px apart
            height = 6 * (1 + (bar * 7 + f * 13) % 10)
            for y in range((h - height) // 2, (h + height) // 2):
                for x in range(bar * 8, bar * 8 + 6):
                    bits[y * row_bytes + x // 8] |= 0x80 >> (x % 8)
        out.append(bytes(bits))
    data = struct.pack(">h", frames) + i32(*[len(b) for b in out])
    return data + b"".join(i32(len(b)) + struct.pack(">hh", w, h) + b for b in out)


# ---------------------------------------------------------------------------------------------
# Images: plain 1-bit palette PNGs. (file id, width, height, grey level or levels, use)
IMAGES = [
    (0, 160, 60, 0x30, "splash"), (1, 240, 240, 0x10, "cover"),
    (2, 121, 16, 0x40, "digits"), (3, 121, 16, 0x40, "digits"), (4, 121, 16, 0x40, "digits"),
    (5, 96, 96, 0x30, "music disc"), (6, 120, 20, 0x38, "result header"),
    (7, 24, 24, 0x48, "medal"), (8, 160, 44, 0x38, "label sheet 6"),
    (9, 240, 20, 0x28, "cursor bar"), (10, 56, 56, 0x48, "cursor, 2x2 x 28"),
    (11, 20, 40, 0x30, "option bar"), (12, 120, 20, 0x38, "retry header"),
    (13, 73, 114, 0x38, "ending fill"), (14, 6, 6, 0x60, "rhythm hit mark"),
    (15, 240, 240, 0x20, "3x3 x 80 animation"), (16, 72, 90, 0x40, "mode icons 4x5 x 18"),
    (17, 51, 18, 0x48, "judgement 2 x 51x9"), (18, 80, 16, 0x48, "sparkles 5 x 16"),
    (19, 84, 12, 0x40, "lock rise 7 x 12"), (20, 80, 16, 0x48, "sparkles 5 x 16"),
    (21, 139, 57, 0x40, "field sparkles"), (22, 103, 130, 0x28, "HUD frames"),
    (23, 180, 100, 0x20, "music room panel"), (24, 6, 4, 0x70, "rhythm note, lane width"),
    (25, 120, 78, 0x40, "line clear sweep 6 x 13"), (26, 108, 36, 0x40, "course medals 3 x 36"),
    (27, 144, 148, 0x30, "side animation 2x2 x 72x74"),
    (28, 216, 80, 0x38, "banner"), (29, 216, 80, 0x38, "banner"), (30, 216, 80, 0x38, "banner"),
    (31, 183, 36, 0x40, "banner badge"), (32, 216, 80, 0x38, "banner"),
    (33, 216, 80, 0x38, "banner"), (34, 136, 60, 0x38, "title prompt 3 x 20"),
    (35, 12, 56, 0x30, "start strip"), (36, 168, 252, 0x30, "spin effect 2x3 x 84"),
    (37, 68, 162, 0x38, "start banner 6 x 27"), (38, 184, 46, 0x38, "overlay 4 x 46"),
    (39, 120, 96, (0x48, 0xa8), "block tiles 10x8 x 12"), (40, 12, 96, 0x30, "ghost tiles"),
    (41, 42, 6, 0x48, "mini blocks 7 x 6"), (42, 30, 18, 0x48, "special piece small"),
    (43, 48, 36, 0x48, "special piece large"), (44, 235, 160, 0x40, "label sheet 42"),
    (45, 134, 128, 0x40, "label sheet 43"), (46, 175, 48, 0x40, "label sheet 44"),
    (47, 111, 33, 0x40, "label sheet 45"), (48, 240, 240, 0x10, "title background"),
    (49, 40, 240, 0x30, "header strip 8 x 30"), (50, 240, 10, 0x20, "band tile"),
    (51, 240, 10, 0x18, "ribbon tile"), (52, 240, 1, 0x38, "ribbon edge"),
    (53, 15, 11, 0x50, "selector arrows"),
    (54, 96, 108, 0x20, "help demo"), (55, 96, 108, 0x20, "help demo"),
    (56, 96, 108, 0x20, "help demo"), (57, 96, 108, 0x20, "help demo"),
    (58, 206, 39, 0x48, "demo piece cells"), (59, 61, 100, 0x40, "demo labels 4 x 25"),
    (60, 61, 125, 0x40, "demo labels 5 x 25"), (61, 61, 180, 0x40, "demo labels 5 x 36"),
    (62, 48, 48, 0x28, "title corner"), (63, 48, 48, 0x28, "title corner"),
    (64, 48, 48, 0x28, "title corner"), (65, 48, 48, 0x28, "title corner"),
    (66, 240, 240, 0x10, "title background"), (67, 240, 240, 0x10, "title background"),
    (68, 240, 240, 0x10, "title background"), (69, 45, 20, 0x30, "title top right"),
    (70, 202, 156, 0x38, "title logo"), (71, 168, 116, 0x20, "title logo backdrop"),
]
# /N.pal: (pal id, PNG file id, grey level of the recoloured copy)
PALETTES = [
    (0, 2, 0x60), (1, 3, 0x60), (2, 5, 0x48), (3, 44, 0x28),
    (4, 4, 0x60), (5, 48, 0x08), (6, 48, 0x18),
]


def chunk(kind, body):
    return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))


def png_head(w, h, *greys):
    """Signature, IHDR (1-bit palette) and a PLTE of the greys: the part a .pal replaces."""
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 1, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(g for g in greys for _ in range(3))))


def png(w, h, grey):
    """grey is one level, or a pair for the block tiles: the empty cell (12 px column 0), then
    the blocks (the columns from x 12 on)."""
    greys = grey if isinstance(grey, tuple) else (grey,)
    line = b"\0" * ((w + 7) // 8) if len(greys) == 1 else b"\0\x0f" + b"\xff" * ((w + 7) // 8 - 2)
    pixels = (b"\0" + line) * h                            # filter byte 0 on each row
    return png_head(w, h, *greys) + chunk(b"IDAT", zlib.compress(pixels, 9)) + chunk(b"IEND", b"")


def pal(png_id, grey):
    """int palLen; int copyLen; int pngId - 2; palLen bytes over the head of /pngId.png."""
    _, w, h, _, _ = IMAGES[png_id]
    head = png_head(w, h, grey)
    return i32(len(head), len(head), png_id - 2) + head


PHRASE = b"MMMD" + bytes(12)   # stand-in phrase data


def main():
    write("/TB_TextRes.bin", utf_table(texts()))
    write("/TB_Staffroll.bin", utf_table(STAFF_ROLL))
    write("/wave0.bin", wave())
    for i, (file_id, w, h, grey, _) in enumerate(IMAGES):
        assert i == file_id
        write("/%d.png" % file_id, png(w, h, grey))
    for pal_id, png_id, grey in PALETTES:
        write("/%d.pal" % pal_id, pal(png_id, grey))
    for n in range(45):
        write("/common/%d.bin" % n, PHRASE)
    write("/albumList.bin", album_list())
    write("/condition.bin", condition())
    for stage in range(STAGES):
        write("/infoBgm0%d.bin" % stage, info_bgm(BEAT_MS[stage]))
        # bgm parts 0-2, then SE, rotate and hard-drop phrases numbered on from 3
        for n in range(3 + STAGE_FILES):
            write("/bgm0%d/%d.bin" % (stage, n), PHRASE)


if __name__ == "__main__":
    main()
