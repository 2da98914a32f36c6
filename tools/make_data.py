#!/usr/bin/env python3
"""Writes the game's data files and blank placeholder art and music into src/main/resources,
in the formats GameCanvas reads: the header /res.png, /resUI.bin (sprite sets), /resFrame.bin
(frames), /resDataSets.bin (data sets), /resmap<N>.bin (maps), /<N>.png (images), /<N>.mid.
Run it from anywhere: python3 tools/make_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
MAPS = 3

def short(v): return struct.pack('>h', v)
def int32(v): return struct.pack('>i', v - (1 << 32) if v >= 1 << 31 else v)
def utf(s):
    b = s.encode('utf-8')
    return short(len(b)) + b
# GameCanvas.readArray with the length read from the stream; an empty array reads back as null
def strings(a): return short(len(a)) + b''.join(utf(s) for s in a)
def ints(a): return short(len(a)) + b''.join(int32(v) for v in a)
def shorts(a): return short(len(a)) + b''.join(short(v) for v in a)

def png(path, w, h, rgb):
    """A blank placeholder: the colour with a lighter one-pixel border."""
    edge = tuple(min(255, c + 80) for c in rgb)
    rows = b''
    for y in range(h):
        rows += b'\0' + b''.join(bytes(edge if x in (0, w - 1) or y in (0, h - 1) else rgb) for x in range(w))
    def chunk(kind, data): return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')
    write(path, data)

def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

# images: (width, height, colour); a sprite is a whole image
images, sprites = [], []
def image(w, h, rgb):
    images.append((w, h, rgb))
    sprites.append((len(images) - 1, w, h))
    return len(sprites) - 1

tile = image(24, 24, (20, 40, 30))          # menu background tile
border = image(8, 8, (150, 120, 60))         # menu border piece
arrow = image(8, 8, (230, 200, 80))          # menu arrows
volume = image(40, 12, (60, 160, 60))        # volume bar
icons = [image(48, 48, (40 + 25 * i, 80, 200 - 20 * i)) for i in range(8)]  # main menu icons
intro = image(120, 120, (120, 40, 40))       # intro
load = image(16, 16, (200, 200, 200))        # load bar
banner = image(160, 40, (160, 120, 20))      # achievement banner
plate = image(160, 30, (60, 60, 90))         # banner name plate
cursor = image(12, 12, (250, 250, 0))        # cursor
shop = image(200, 160, (50, 30, 60))         # shop frame
row = image(160, 30, (90, 60, 110))          # shop row
grass = image(24, 24, (40, 120, 40))         # map tiles
stone = image(24, 24, (110, 110, 100))
hero = image(16, 24, (30, 60, 220))          # player
drop = image(10, 10, (240, 140, 0))          # item on the map
pictures = [image(100, 100, c) for c in ((60, 160, 60), (160, 160, 60), (160, 60, 60))]  # difficulties
# what the difficulties put in place of the player and the map's pieces (GameCanvas.applyDifficulty)
variants = [(hero, image(16, 24, (160, 60, 200)), image(16, 24, (220, 30, 30))),
            (grass, image(24, 24, (90, 130, 40)), image(24, 24, (120, 90, 40))),
            (stone, image(24, 24, (130, 130, 150)), image(24, 24, (80, 70, 70))),
            (drop, image(10, 10, (240, 200, 0)), image(10, 10, (240, 60, 0)))]

# frames: elements (sprite, dx, dy); sprite None is a point, skipped when drawn
frames = []
def frame(*elements):
    frames.append(elements)
    return len(frames) - 1

f_tile = frame((tile, 0, 0))
f_border = frame(*[(border, 0, 0)] * 8)      # corners 0..3, edges 4..7
f_arrows = frame(*[(arrow, 0, 0)] * 7)       # 0, 1 left and right; 5 down, 6 up
f_volume = frame((volume, 0, 0), (volume, 0, 0), (volume, 0, 0))
f_icons = [frame((i, 0, 0)) for i in icons]
f_intro = frame((intro, 0, 0))
f_load = frame((load, 0, 0))
f_banner = frame((banner, 0, 0))
f_misc = frame((cursor, 0, 0), (cursor, 0, 0), (cursor, 0, 0), (plate, 0, 0))
f_row = frame((row, 0, 0))
# the shop: its panel, then point 1 (the corner), 2 and 3 (top and bottom of the rows)
f_shop = frame((shop, 0, 0), (None, -100, -80), (None, 0, -60), (None, 0, 60))
f_corner = frame((cursor, 0, 0))
f_grass = frame((grass, 0, 0))
f_stone = frame((stone, 0, 0))
f_hero = frame((hero, 0, 0))
f_drop = frame((drop, 0, 0))
f_pictures = frame(*[(p, 0, 0) for p in pictures])

# sprite sets: the groups, each a frame; index = the set's number
menu = [f_tile] * 16
menu[0], menu[1], menu[4], menu[15] = f_border, f_arrows, f_arrows, f_volume
sets = [
    [f_intro] * 40,                 # 0 intro
    [f_icons[0]],                   # 1
    menu,                           # 2 menu
    [f_misc] * 28 + [f_row] * 5,    # 3 cursor, banner plate, shop rows 28..32
    f_icons,                        # 4 main menu icons
    [f_corner] * 9 + [f_shop],      # 5 shop frame at group 9
    [f_tile],                       # 6
    [f_hero],                       # 7 player
    [f_drop],                       # 8 items on the map
    [f_load] * 12,                  # 9 load bar
    [f_banner] * 12,                # 10 banner
    [f_icons[1]], [f_icons[2]], [f_icons[3]],  # 11..13 difficulty animations
    [f_pictures],                   # 14 difficulty pictures
]

def set_images(groups):
    return sorted({sprites[e[0]][0] for f in set(groups) for e in frames[f] if e[0] is not None})

ui, ui_offsets = b'', []
for groups in sets:
    ui_offsets.append(len(ui))
    ui += shorts(set_images(groups)) + shorts(sorted(set(groups))) + shorts(groups)

frame_data, frame_offsets = b'', []
for elements in frames:
    frame_offsets.append(len(frame_data))
    words = [(0xFFF if s is None else s) << 20 | (dx + 512) << 10 | (dy + 512) for s, dx, dy in elements]
    frame_data += ints(words)

# data sets: one plain group serves each of the nine the canvas loads
data_set = short(1) + short(0) + utf('-') + int32(0) + short(0) + short(0)

string_table = ['-'] * 105
string_table[81:85] = ['Empty', 'Save 1', 'Save 2', 'Save 3']
string_table[104] = 'Flight mode opened'
texts = [''] * 17
texts[11] = 'New Game\nLoad\nSettings\nHelp\nAbout\nExit'
# the Chinese build's: row 5 the exit screen, which quits without saving; row 6 saves and quits
texts[0] = 'New Game\nLoad\nSettings\nHelp\nAbout\nQuit\nExit'
texts[1] = '\n'.join(string_table)
texts[3] = '\n'.join(['Help'] + ['Line %d of the help page.' % i for i in range(1, 40)])
texts[4] = '\n'.join(['Loading %0', '-', '-', '-', 'Game saved', 'Saving failed',
                      'Overwrite the saved game?', 'Paused. Press any key'])
texts[7] = '\n'.join('Level %d' % i for i in range(MAPS))
texts[9] = '\n'.join('Tip %d: walk with the direction keys; the left soft key opens the menu, the right one the shop.' % i
                     for i in range(8))
texts[12] = '\n'.join(['About'] + ['Line %d of the about page.' % i for i in range(1, 40)])
texts[14] = 'Easy: for a first game.\nNormal: the game as it is meant.\nHard: for those who know it.'
texts[16] = '\n'.join(['0'] + [str(5 * i) for i in range(1, MAPS)])

header = int32(7 << 24)
for section in ([], [0] * 9, [], [0] * len(images), ui_offsets, [0] * MAPS, frame_offsets):
    header += ints(section)
header += utf('') + strings(texts) + ints([]) + ints([]) + shorts([])
header += short(len(sprites)) + b''.join(int32(i << 22 | 1024 << 11 | 1024) + int32(w << 12 | h) for i, w, h in sprites)
header += short(1) + int32(0) + bytes([0])          # one animation entry, empty
header += short(len(variants))
for i, (base, normal, hard) in enumerate(variants):
    # row 0 holds the difficulties at columns 0, 8, 16; the other rows at 0, 12, 24
    step = 8 if i == 0 else 12
    header += short(2 * step + 1) + b''.join(short(sprites[s][0]) for s in [base] * step + [normal] * step + [hard])

write('res.png', header)
write('resUI.bin', ui)
write('resFrame.bin', frame_data)
write('resDataSets.bin', data_set)

# maps: a chequer of two tiles, 20 by 16, the player starting near the top left
cols, rows = 20, 16
for n in range(MAPS):
    data = utf('map %d' % n) + shorts([sprites[grass][0], sprites[stone][0]]) + shorts([f_grass, f_stone])
    data += strings([]) + ints([])
    data += bytes([0, 0, 0, 0, 0, 0, 24, 0, 24, 0, 0, 0])        # tile width at 6, height at 8
    data += b''.join(int32(v) for v in (36, 36, 0, 0, 0))        # the player's start, x and y
    data += short(0) + shorts([]) + shorts([]) + short(0)
    data += bytes([cols, rows]) + b''.join(int32((r + c) % 2) for r in range(rows) for c in range(cols))
    write('resmap%d.bin' % n, data)

for i, (w, h, rgb) in enumerate(images):
    png('%d.png' % i, w, h, rgb)
png('cover.png', 240, 320, (30, 30, 70))
png('logo/0.png', 120, 60, (200, 200, 200))
png('logo/1.png', 120, 60, (60, 60, 60))
png('logo/last.png', 200, 120, (40, 90, 140))

# music: an empty MIDI file, track 0 the title and track 1 the levels' (GameCanvas.levelMusic)
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
for n in (0, 1):
    write('%d.mid' % n, midi)
