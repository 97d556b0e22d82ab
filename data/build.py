#!/usr/bin/env python3
# build.py - writes the game's binary data files under src/main/resources/res/ from the values below.
# Run it by hand from the project root (python3 data/build.py); the files it writes are committed, so the
# build never runs it. data/README.md lists every file and what it holds. The texts the tables point at
# (ids 1000 and up) are in src/main/resources/res/text/en.txt with the game's other texts.
#
# Formats (read by the game's loaders):
#   resource id (kind << 16) | index  ->  res/<kind>/<index>, no extension
#   kind 1/4 pictures: PNG. kind 2 sprites: big-endian shorts, as Item.java documents at its top.
#   kind 6 tables and the cafe layout: big-endian ints/bytes/shorts as DataInputStream reads them.
import os, random, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def put(kind, index, data):
    d = os.path.join(ROOT, str(kind))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, str(index)), 'wb') as f:
        f.write(data)


def ints(values):
    return b''.join(struct.pack('>I', v & 0xFFFFFFFF) for v in values)


# ---------------------------------------------------------------- pictures (placeholder art)

def png(w, h, pixel):
    """PNG of w x h pixels; pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat(w, h, rgb, fh=None):
    """One flat colour with a darker one-pixel edge around each frame of height fh."""
    fh = fh or h
    dark = tuple(c * 2 // 3 for c in rgb) + (255,)
    full = tuple(rgb) + (255,)
    def pixel(x, y):
        edge = w > 4 and fh > 4 and (x in (0, w - 1) or y % fh in (0, fh - 1))
        return dark if edge else full
    return png(w, h, pixel)


BROWN, GREEN, DARK_GREEN, WHITE, CREAM, BLUE, RED, GOLD, GREY, BLACK, SKIN = (
    (150, 100, 50), (60, 170, 60), (20, 100, 40), (250, 250, 250), (250, 240, 190), (60, 90, 200),
    (200, 50, 50), (230, 190, 40), (160, 160, 160), (40, 40, 40), (235, 190, 150))

# kind-1 pictures the code names by id: index -> (width, height, colour, note)
NAMED_IMAGES = {
    0: (16, 16, GOLD, 'icon of soft-key command 27 (game menu)'),
    117: (200, 100, BLUE, 'splash logo, state 1'),
    118: (32, 32, GREEN, 'link panel icon 0'),
    119: (32, 32, BLUE, 'link panel icon 1'),
    120: (180, 60, RED, 'title logo, state 2 and above the main menu'),
    121: (32, 32, GOLD, 'link panel icon 2'),
    124: (16, 16, WHITE, 'pause icon of soft-key command 9'),
    125: (12, 16, GOLD, 'up/down arrows, two 12x8 tiles (game image 102)'),
    126: (48, 48, GOLD, 'sound question icon'),
    127: (32, 32, RED, 'link panel icon 3'),
    128: (64, 48, CREAM, 'help picture'),
}

# table 393227: the game's 101 pictures (GraphicsSurface.images 0..100) -> res/1/1 .. res/1/101
# index -> (width, height, colour); sizes follow the tiles the drawing code cuts from them
# (a nine-slice corner, 86/88/90, must be taller than wide: drawNineSlice steps by height - width)
GAME_IMAGES = {
    1: (39, 15, WHITE), 2: (11, 44, RED), 3: (28, 176, WHITE), 4: (28, 176, CREAM), 5: (28, 44, DARK_GREEN),
    6: (28, 44, BLUE), 7: (28, 44, BLUE), 8: (28, 93, CREAM), 9: (17, 24, WHITE), 10: (17, 24, CREAM),
    11: (17, 24, DARK_GREEN), 12: (7, 56, RED), 13: (78, 12, BLACK), 14: (78, 12, RED), 15: (130, 22, BLACK),
    16: (130, 22, RED), 17: (15, 22, WHITE), 18: (15, 22, DARK_GREEN), 19: (15, 22, CREAM), 20: (12, 12, GREY),
    21: (12, 12, GREEN), 22: (47, 12, BROWN), 24: (23, 23, BROWN), 25: (14, 33, BROWN), 26: (47, 30, CREAM),
    27: (10, 10, GOLD), 28: (8, 8, RED), 29: (8, 8, BLUE), 30: (8, 8, GOLD), 31: (8, 8, GREEN), 32: (10, 10, GOLD),
    33: (7, 88, WHITE), 34: (5, 25, GOLD), 36: (16, 16, GOLD), 37: (16, 16, BLUE), 39: (51, 132, BROWN),
    74: (240, 287, DARK_GREEN), 75: (72, 23, GREEN), 76: (44, 12, GREEN), 77: (44, 47, GREEN), 78: (44, 47, GREEN),
    79: (6, 6, GOLD), 80: (6, 6, GOLD), 86: (8, 12, GREEN), 87: (2, 8, GREEN), 88: (8, 12, GOLD), 89: (2, 8, GOLD),
    90: (8, 12, CREAM), 91: (2, 4, CREAM), 92: (10, 6, CREAM), 93: (10, 6, CREAM),
    94: (10, 6, CREAM), 95: (4, 30, BROWN), 96: (4, 30, BROWN), 97: (4, 30, BROWN), 98: (16, 31, CREAM),
    99: (16, 31, GOLD), 100: (16, 31, WHITE)}
for i in range(40, 74):
    GAME_IMAGES.setdefault(i, (24, 28, SKIN))      # portraits 40 + player, 57 + player


def write_pictures():
    for index, (w, h, rgb, _) in NAMED_IMAGES.items():
        put(1, index, flat(w, h, rgb))
    for i in range(101):
        w, h, rgb = GAME_IMAGES.get(i, (16, 16, GREY))
        put(1, 1 + i, flat(w, h, rgb))
    put(6, 11, ints([65536 + 1 + i for i in range(101)]))                          # 393227
    # kind 4: 262144 the cafe floor tiles (8 tiles of 24x12, four to a row), 262146 the dimming pattern
    tiles = [(200, 170, 120), (185, 150, 100), (120, 80, 50), (170, 60, 60),
             (150, 150, 150), (90, 140, 90), (200, 200, 220), (100, 70, 40)]
    put(4, 0, png(96, 24, lambda x, y: tiles[(y // 12) * 4 + x // 24] + (255,)))
    put(4, 2, png(2, 2, lambda x, y: (0, 0, 0, 255) if (x + y) % 2 == 0 else (0, 0, 0, 0)))


# ---------------------------------------------------------------- sprites (kind 2)

sheets = {}


def sheet(w, h, frames, rgb, style):
    """A sheet picture with the frames one above the other; returns its kind-1 index (200 and up)."""
    key = (w, h, frames, rgb, style)
    if key not in sheets:
        index = 200 + len(sheets)
        sheets[key] = index
        if style == 'progress':                    # frame i filled to (i + 1) / frames
            def pixel(x, y):
                return tuple(rgb) + (255,) if x * frames < w * (y // h + 1) else (60, 60, 60, 255)
        elif style == 'dot':                       # a dot walking along the frame
            def pixel(x, y):
                f = y // h
                return tuple(rgb) + (255,) if abs(x - (f * w) // frames - 1) < 3 and abs(y % h - h // 2) < 3 \
                    else (0, 0, 0, 0)
        else:
            put(1, index, flat(w, h * frames, rgb, h))
            return index
        put(1, index, png(w, h * frames, pixel))
    return sheets[key]


def sprite(w, h, rgb, frames=1, anchor=None, points=(), time=200, style='flat'):
    """Item definition: sheet, width, height, frame time, frames, anchor, points per frame, frame blocks."""
    ax, ay = anchor if anchor else (w // 2, h)
    data = [sheet(w, h, frames, rgb, style), w, h, time, frames, ax, ay, len(points)]
    for f in range(frames):
        data += [0, f * h]
        for px, py in points:
            data += [px, py, 0, 0, 0]
    return b''.join(struct.pack('>h', v) for v in data)


# sprites the code loads by literal id (res/2/<index>)
NAMED_SPRITES = {
    1: (sprite(120, 10, GREEN, 10, (60, 5), style='progress'), 'loading bar, 10 frames'),
    6: (sprite(16, 16, WHITE, 8, (8, 8), time=100, style='dot'), 'network spinner, 8 frames'),
    47: (sprite(140, 14, BROWN, anchor=(70, 0)), 'score bar background'),
    51: (sprite(120, 10, CREAM, anchor=(60, 0)), 'score bar frame'),
    53: (sprite(120, 10, GREEN, anchor=(60, 0)), 'score bar fill'),
    55: (sprite(12, 12, GOLD, anchor=(0, 0)), 'points icon'),
    59: (sprite(12, 12, GOLD, anchor=(0, 0)), 'cafe star'),
    61: (sprite(12, 12, GREY, anchor=(0, 0)), 'empty cafe star'),
    63: (sprite(24, 24, BLUE, anchor=(0, 0)), 'status icon'),
    68: (sprite(24, 24, GREY, 2, (0, 0)), 'offline icon / trophy icon 2'),
    73: (sprite(24, 24, GOLD, 2, (0, 0)), 'trophy icon 0'),
    75: (sprite(24, 24, WHITE, 2, (0, 0)), 'trophy icon 1, tutorial picture'),
    77: (sprite(24, 24, RED, 2, (0, 0)), 'trophy icon 3'),
    79: (sprite(24, 24, BLUE, 2, (0, 0)), 'trophy icon 4'),
    81: (sprite(8, 8, GOLD, anchor=(4, 4)), 'link panel arrow left'),
    83: (sprite(8, 8, GOLD, anchor=(4, 4)), 'link panel arrow right'),
    85: (sprite(24, 24, GREEN, anchor=(0, 0)), 'link item icon'),
    88: (sprite(24, 24, BLUE, anchor=(0, 0)), 'link item icon'),
    90: (sprite(24, 24, RED, anchor=(0, 0)), 'link item icon'),
}

# the avatar layers: (width, height, anchor) with the feet at (0, 0); GameState draws them in this order
LAYER = {'body': (14, 14, (7, 28)), 'shoes': (14, 4, (7, 4)), 'legs': (12, 10, (7, 14)), 'arms': (18, 12, (9, 27)),
         'top': (16, 13, (8, 28)), 'head': (12, 12, (6, 40)), 'hair': (14, 5, (7, 42)), 'extra': (10, 4, (5, 44))}
SLOT_LAYER = {0: ('extra', GOLD), 1: ('hair', BROWN), 2: ('top', BLUE), 3: ('legs', (40, 50, 110)), 4: ('shoes', BLACK)}


def game_sprites():
    """Table 393216: sprite index 1..271 -> sprite file res/2/(1000 + index); returns {index: definition}."""
    import re
    src = open(os.path.join(os.path.dirname(ROOT), '..', 'java', 'GameState.java')).read()
    nodes = [list(map(int, r.split(','))) for r in
             re.findall(r'\{([^{}]*)\}', re.search(r'nodeTable = new int\[\]\[\] \{(.*?)\};\n', src, re.S).group(1))]
    s = {}
    for i in range(1, 272):
        s[i] = sprite(16, 16, GREY)                                  # objects and anything else
    for i in (1, 2, 3, 246, 247, 248):
        s[i] = sprite(24, 16, BROWN, anchor=(12, 12))                 # seats the avatars stand at
    for i in range(9, 15):
        s[i] = sprite(40, 24, BROWN, anchor=(20, 20), points=((-10, -14), (10, -14)))   # tables with two cups
    for i in list(range(15, 55)) + [270, 271]:
        if i >= 33 or i < 21:
            s[i] = sprite(24, 32, GREEN, anchor=(12, 30))             # plants, counters, furniture
    s[4] = sprite(12, 12, WHITE, anchor=(6, 6))                       # dealer button
    s[6] = sprite(12, 10, RED, anchor=(6, 5))                         # chips
    s[3] = sprite(40, 8, BROWN, anchor=(20, 4))                       # stand under the avatar in the wardrobe
    s[239] = sprite(40, 8, GOLD, 5, (20, 4))                          # wardrobe list indicator, frame = list
    for i in (240, 241, 242):
        s[i] = sprite(12, 12, (GREEN, GREY, GOLD)[i - 240], anchor=(0, 0))   # worn / locked / new
    for i in (243, 244, 245):
        s[i] = sprite(8, 8, WHITE, 2, (4, 8))                         # cups; 244 also marks the player's seat
    for i in (249, 250, 251, 252):
        s[i] = sprite(8, 8, GOLD, 2, (4, 4))                          # arrows
    for i in (253, 254):
        s[i] = sprite(8, 8, GOLD, 2, (4, 56))                         # marker above an avatar
    for i in range(255, 270):
        s[i] = sprite(16, 16, GOLD, anchor=(0, 0))                    # menu icons
    s[261] = sprite(120, 18, CREAM, 2, (0, 0), time=500)              # banner above the cafe
    # avatars: slotRects body 63-66 / 155-158, arms 59-62 / 151-154, head 55-58 / 147-150 (+1 = facing left)
    for base in (63, 155):
        for i in range(base, base + 4):
            s[i] = sprite(*LAYER['body'][:2], rgb=SKIN, anchor=LAYER['body'][2])
    for base in (59, 151):
        for i in range(base, base + 4):
            s[i] = sprite(*LAYER['arms'][:2], rgb=SKIN, anchor=LAYER['arms'][2])
    for base in (55, 147):
        for i in range(base, base + 4):
            s[i] = sprite(*LAYER['head'][:2], rgb=SKIN, frames=4, anchor=LAYER['head'][2])
    for n in nodes:
        layer, rgb = SLOT_LAYER[n[4]]
        for col, tint in ((3, rgb), (7, RED if n[4] == 2 else rgb)):
            if n[col] > 0:
                for i in (n[col], n[col] + 1):
                    s[i] = sprite(*LAYER[layer][:2], rgb=tint, anchor=LAYER[layer][2])
    return s


def write_sprites():
    for index, (data, _) in NAMED_SPRITES.items():
        put(2, index, data)
    for index, data in game_sprites().items():
        put(2, 1000 + index, data)
    put(6, 0, ints([(2 << 16) | (1000 + i) for i in range(1, 272)]))          # 393216


# ---------------------------------------------------------------- the cafe layout (65652 = res/1/116)

def cafe_level():
    """One cafe map: 16 x 36 cells of 24 x 12 pixels, the five spots, eight seats, tables and plants."""
    w, h = 16, 36
    grid = bytes(2 if y < 3 else (3 if 14 <= y <= 22 and 5 <= x <= 10 else (x + y) % 2) for y in range(h) for x in range(w))
    recs = []
    for slot, (x, y) in enumerate(((8, 18), (8, 28), (8, 9), (3, 18), (13, 18))):   # 0 poker, 1 friends,
        recs.append(struct.pack('>BBBBB', 0, 17, x, y, slot))                        # 2 wardrobe, 3 cafe, 4 progress
    seats = ((4, 31), (6, 31), (8, 31), (10, 31), (12, 31), (5, 33), (8, 33), (11, 33))
    for slot, (x, y) in enumerate(seats):                     # type 4: seat x, y, dx, dy, visible, level,
        recs.append(struct.pack('>BBBBiiBiii', 0, 4, x, y, 0, 0, 0, 0, 0, slot))   # probability, slot
    for x, y in ((3, 25), (12, 25), (3, 11), (12, 11)):       # type 5: table x, y, dx, dy, level, probability
        recs.append(struct.pack('>BBBBiiii', 0, 5, x, y, 0, 0, 0, 0))
    for x, y in ((1, 4), (14, 4), (1, 34), (14, 34)):         # type 14: plant x, y
        recs.append(struct.pack('>BBBB', 0, 14, x, y))
    recs.append(struct.pack('>BBBB', 0, 16, 2, 15))          # type 16: the counter
    level = bytes([w, h]) + grid + bytes([len(seats)]) + struct.pack('>h', len(recs)) + b''.join(recs)
    levels = 5                                                # every cafe stage uses the same map
    out = bytes([levels])
    for i in range(levels):                                   # bytes to skip after entry i to reach its level:
        out += struct.pack('>i', (levels - 1 - i) * 4)        # all five point at the one map that follows
    put(1, 116, out + level)


# ---------------------------------------------------------------- poker: hand strength with the engine's rules

def hand_value(cards):
    """Value of the best five of 7 cards (rank 2..14, suit): family first as BattleEngine.decodeCode orders them."""
    ranks = sorted((c[0] for c in cards), reverse=True)
    counts = {}
    for r in ranks:
        counts[r] = counts.get(r, 0) + 1
    suits = {}
    for r, s in cards:
        suits.setdefault(s, []).append(r)
    def straight(rs):
        bits = set(rs) | ({1} if 14 in rs else set())
        for top in range(14, 4, -1):
            if all(t in bits for t in range(top - 4, top + 1)):
                return top
        return 0
    for s, rs in suits.items():
        if len(rs) >= 5:
            top = straight(rs)
            if top:
                return (10 if top == 14 else 9, top)
    groups = sorted(((n, r) for r, n in counts.items()), reverse=True)
    if groups[0][0] == 4:
        return (8, groups[0][1], max(r for r in ranks if r != groups[0][1]))
    if groups[0][0] == 3 and groups[1][0] >= 2:
        return (7, groups[0][1], groups[1][1])
    for s, rs in suits.items():
        if len(rs) >= 5:
            return (6,) + tuple(sorted(rs, reverse=True)[:5])
    top = straight(ranks)
    if top:
        return (5, top)
    if groups[0][0] == 3:
        return (4, groups[0][1]) + tuple(r for r in ranks if r != groups[0][1])[:2]
    if groups[0][0] == 2 and groups[1][0] == 2:
        a, b = groups[0][1], groups[1][1]
        return (3, a, b, max(r for r in ranks if r not in (a, b)))
    if groups[0][0] == 2:
        return (2, groups[0][1]) + tuple(r for r in ranks if r != groups[0][1])[:3]
    return (1,) + tuple(ranks[:5])


def canonical(hi, lo, suited):
    """Index of a starting hand as HoldemPlayer.canonicalIndex: suited hi*13+lo, offsuit lo*13+hi (ranks - 2)."""
    return (hi - 2) * 13 + (lo - 2) if suited else (lo - 2) * 13 + (hi - 2)


def equities(trials):
    """Share of the pot each of the 169 starting hands wins against 1..7 random hands (Monte Carlo)."""
    rnd = random.Random(1)
    deck = [(r, s) for r in range(2, 15) for s in range(4)]
    eq = [[0.0] * 169 for _ in range(7)]
    for hi in range(2, 15):
        for lo in range(2, hi + 1):
            for suited in ((False,) if hi == lo else (False, True)):
                mine = [(hi, 0), (lo, 0 if suited else 1)]
                rest = [c for c in deck if c not in mine]
                idx = canonical(hi, lo, suited)
                for opp in range(1, 8):
                    won = 0.0
                    for _ in range(trials):
                        d = rnd.sample(rest, 5 + 2 * opp)
                        board = d[:5]
                        me = hand_value(mine + board)
                        best, ties = True, 1
                        for k in range(opp):
                            v = hand_value(d[5 + 2 * k:7 + 2 * k] + board)
                            if v > me:
                                best = False
                                break
                            if v == me:
                                ties += 1
                        if best:
                            won += 1.0 / ties
                    eq[opp - 1][idx] = won / trials
    return eq


def ai_tables(trials):
    eq = equities(trials)
    hand_ranks = b''
    for block in eq:                               # handRanks: 7 blocks (1..7 opponents) of 169 bytes,
        order = sorted(range(169), key=lambda i: -block[i])          # 126 = best hand .. 0 = worst
        value = [0] * 169
        for pos, i in enumerate(order):
            value[i] = 126 - pos * 126 // 168
        hand_ranks += bytes(value)
    mean = [sum(eq[b][i] for b in range(7)) for i in range(169)]
    order = sorted(range(169), key=lambda i: -mean[i])
    rank_table = [0] * 169                         # rankTable: pre-flop action code, 0 = play hardest
    for pos, i in enumerate(order):
        for limit, code in ((5, 0), (12, 10), (23, 20), (36, 30), (51, 31), (66, 33), (81, 42), (96, 44),
                            (116, 55), (136, 56), (151, 57), (169, 68)):
            if pos < limit:
                rank_table[i] = code
                break
    return hand_ranks, bytes(rank_table)


# ---------------------------------------------------------------- kind-6 tables

def card(rank, suit):
    return (suit << 4) + rank


T, J, Q, K, A = 10, 11, 12, 13, 14

# AI players, weakest first (HoldemPlayer.playerStats, 393217): name and description text, gender (0 man,
# 1 woman), look, worn items (node per slot 0..4), then per cent: open range in a full table, raise rate,
# fold discipline, position shift, spread, open range heads-up, bluff, bolder play
PROFILES = [
    [1011, 1210, 0, 0, 0, 1, 2, 3, 4, 55, 20, 35, 10, 12, 85, 4, 5],
    [1012, 1211, 1, 1, 5, 8, 6, 7, 9, 50, 20, 40, 10, 12, 80, 5, 5],
    [1013, 1212, 0, 1, 10, 1, 11, 12, 4, 45, 45, 45, 10, 12, 80, 15, 20],
    [1014, 1213, 1, 0, 16, 13, 17, 15, 14, 50, 15, 30, 5, 10, 80, 3, 5],
    [1015, 1214, 0, 0, 18, 8, 2, 19, 9, 18, 25, 85, 10, 8, 50, 2, 5],
    [1016, 1215, 1, 1, 20, 21, 22, 23, 26, 30, 35, 70, 15, 10, 60, 6, 10],
    [1017, 1216, 0, 1, 5, 13, 25, 3, 14, 25, 30, 80, 15, 8, 55, 5, 10],
    [1018, 1217, 1, 0, 24, 27, 29, 31, 30, 35, 50, 60, 15, 12, 70, 12, 25],
    [1019, 1218, 0, 0, 28, 1, 6, 36, 4, 24, 45, 85, 20, 8, 60, 7, 15],
    [1020, 1219, 1, 1, 33, 32, 34, 38, 35, 26, 60, 80, 20, 8, 65, 9, 20],
    [1021, 1220, 0, 1, 37, 21, 39, 7, 26, 30, 55, 75, 20, 10, 65, 10, 20],
    [1022, 1221, 1, 0, 40, 8, 11, 12, 9, 20, 60, 90, 20, 6, 55, 6, 15],
    [1023, 1222, 0, 0, 10, 27, 17, 15, 30, 28, 70, 80, 25, 8, 70, 12, 25],
    [1024, 1223, 1, 1, 16, 32, 22, 19, 35, 22, 60, 90, 25, 6, 60, 8, 20],
    [1025, 1224, 0, 1, 20, 13, 29, 23, 14, 24, 65, 90, 25, 6, 60, 10, 20],
    [1026, 1225, 1, 0, 40, 27, 39, 36, 35, 23, 70, 92, 30, 6, 62, 10, 25],
]

# career (directory entry 12): per level fee, chips, big blind, players, weakest and strongest opponent,
# finishing place that opens the next level, blind cap, hands per blind step, paid places, summary text
# (texts[1 + n]); the last row is the 16 AI players' starting bankrolls
CAREER = [
    [100, 1000, 20, 4, 0, 5, 2, 400, 12, 2, 0],
    [250, 1500, 30, 5, 2, 8, 2, 600, 10, 2, 0],
    [500, 2000, 40, 6, 4, 10, 2, 800, 10, 3, 1],
    [1000, 2500, 50, 6, 6, 12, 2, 1000, 8, 3, 1],
    [2500, 3000, 60, 8, 8, 15, 1, 1600, 8, 3, 1],
    [800, 900, 1000, 1100, 1300, 1500, 1700, 1900, 2200, 2500, 2800, 3200, 3700, 4300, 5000, 6000],
]

# post-flop play (entries 13 and 14): a plan is flop | turn << 8 | river << 16 of HoldemPlayer's codes
# (1 bet, 2 bet big, 3 all out, 4 call, 5 bet or call, 8 check-raise, 16 give up, 0 call only cheap bets)
PLANS = [16 | 16 << 8 | 16 << 16, 4, 4 | 4 << 8 | 4 << 16, 4 | 4 << 8 | 16 << 16, 1 | 1 << 8 | 4 << 16,
         1 | 4 << 8 | 4 << 16, 2 | 2 << 8 | 1 << 16, 1 | 16 << 8 | 16 << 16, 4 | 16 << 8 | 16 << 16,
         5 | 4 << 8 | 16 << 16, 8 | 2 << 8 | 2 << 16, 3 | 3 << 8 | 3 << 16, 9 | 9 << 8 | 9 << 16]
# per hand class (1 nothing, 2 weak pair, 3 draw, 4 top pair, 5 two pair / trips, 6 straight or better):
# pairs of plan and weight in per cent
RANGES = [[0, 100], [0, 60, 7, 25, 8, 15], [1, 50, 2, 30, 0, 20], [9, 50, 3, 50], [4, 50, 5, 30, 2, 20],
          [6, 60, 10, 40], [11, 50, 10, 30, 6, 20]]
DRAWS = [15, 4, 23, 3, 27, 3, 29, 3]      # straight draw patterns (rank bits) and their strength

# tutorials (entries 1-9): table rows {players, variant, chips, blind}, seats (16 = you), script triples
# (op mask, op value, text index or command), then each seat's moves (-1 fold, -2 call/check, n = bet total)
M, ALL = 0xFF000000, 0xFFFFFFFF
DEAL, FLOP, CARD, CALLED, RAISED, YOU_WIN, NEXT_HAND = 0x04000000, 0x05000003, 0x05000001, 0x30000000, \
    0x40000000, 0x90000000, 0x03000000
ONLY_CALL, ONLY_RAISE, NO_FOLD, FINISHED = -258, -257, -259, -1
TUTORIALS = [
    ([[3, 2, 1000, 20], [16, 3, 8],
      [M, DEAL, 0, 0, 0, ONLY_CALL, M, CALLED, 1, ALL, FLOP, 2, 0, 0, ONLY_RAISE, M, RAISED, 3,
       ALL, CARD, 4, 0, 0, NO_FOLD, ALL, CARD, 5, M, YOU_WIN, 6, ALL, NEXT_HAND, FINISHED],
      [], [-2, -2, -1], [-2]],
     [card(7, 2), card(2, 1), card(K, 1), card(Q, 2), card(A, 3), card(A, 0), card(A, 1), card(9, 3), card(4, 2),
      card(K, 3), card(3, 0)], list(range(1300, 1307))),
    ([[3, 2, 1000, 20], [16, 5, 10],
      [M, DEAL, 0, 0, 0, ONLY_RAISE, M, RAISED, 1, ALL, FLOP, 2, 0, 0, ONLY_RAISE, M, RAISED, 3,
       M, YOU_WIN, 4, ALL, NEXT_HAND, FINISHED],
      [], [-1], [-2, -2, -1]],
     [card(8, 1), card(3, 2), card(J, 0), card(T, 0), card(K, 3), card(K, 2), card(7, 2), card(2, 1), card(5, 3),
      card(9, 0), card(Q, 1)], list(range(1310, 1315))),
    ([[3, 2, 1000, 20], [16, 7, 12],
      [M, DEAL, 0, 0, 0, ONLY_CALL, ALL, FLOP, 1, ALL, CARD, 2, ALL, CARD, 3, 0, 0, NO_FOLD,
       M, YOU_WIN, 4, ALL, NEXT_HAND, FINISHED],
      [], [-2, -2, -1], [-2, 40, -2]],
     [card(9, 2), card(8, 2), card(Q, 3), card(J, 1), card(A, 0), card(6, 0), card(K, 0), card(T, 2), card(2, 0),
      card(9, 1), card(4, 0)], list(range(1320, 1325))),
]

# hand-ranking legend (entries 18, 19): text of each hand and its five cards, best first
LEGEND = [(1048, [card(A, 3), card(K, 3), card(Q, 3), card(J, 3), card(T, 3)]),
          (1047, [card(9, 0), card(8, 0), card(7, 0), card(6, 0), card(5, 0)]),
          (1046, [card(Q, 0), card(Q, 1), card(Q, 2), card(Q, 3), card(5, 0)]),
          (1045, [card(K, 0), card(K, 1), card(K, 3), card(9, 0), card(9, 2)]),
          (1044, [card(A, 2), card(J, 2), card(8, 2), card(6, 2), card(3, 2)]),
          (1043, [card(T, 1), card(9, 0), card(8, 3), card(7, 2), card(6, 0)]),
          (1042, [card(7, 0), card(7, 1), card(7, 3), card(K, 2), card(2, 0)]),
          (1041, [card(J, 0), card(J, 3), card(4, 1), card(4, 2), card(A, 0)]),
          (1040, [card(T, 2), card(T, 3), card(A, 1), card(7, 0), card(3, 2)]),
          (1039, [card(A, 0), card(Q, 2), card(9, 3), card(6, 1), card(3, 0)])]

# tips shown for a starting hand (393218): code (higher rank - 2) << 4 | (lower rank - 2), text
TIPS = [(A, A), (K, K), (Q, Q), (J, J), (T, T), (9, 9), (8, 8), (7, 7), (5, 5), (4, 4), (3, 3), (2, 2),
        (A, K), (A, Q), (A, J), (K, Q), (7, 2), (J, 5), (K, 9), (T, 2)]


def write_tables(trials):
    entries = {}                                   # directory entry -> (resource index in kind 6, size word)

    def entry(n, data, size):
        put(6, 20 + n, data)
        entries[n] = (393216 + 20 + n, size)

    def int_matrix(rows):
        return bytes([len(rows)]) + b''.join(bytes([len(r)]) + ints(r) for r in rows)

    entry(0, ints(range(1200, 1207)), 7)                                  # hint texts
    for t, (table, deck, lines) in enumerate(TUTORIALS):
        entry(1 + 3 * t, int_matrix(table), 0x40000000)
        entry(2 + 3 * t, bytes(deck), len(deck))
        entry(3 + 3 * t, ints(lines), len(lines))
    entry(10, ints(range(1100, 1196)), 96)                                # chat lines, 6 per player
    entry(11, ints(range(1000, 1082)), 82)                                # the game's texts
    entry(12, int_matrix(CAREER), 0x40000000)
    entry(13, ints(PLANS), len(PLANS))
    entry(14, bytes([len(RANGES)]) + b''.join(bytes([len(r)] + r) for r in RANGES), 0x50000000)
    entry(15, bytes(DRAWS), len(DRAWS))
    hand_ranks, rank_table = ai_tables(trials)
    entry(16, hand_ranks, len(hand_ranks))
    entry(17, rank_table, len(rank_table))
    entry(18, ints([t for t, _ in LEGEND]), len(LEGEND))
    entry(19, b''.join(bytes(c) for _, c in LEGEND), len(LEGEND) | 5 << 14)
    put(6, 10, ints(sum(([entries[n][0], entries[n][1]] if n in entries else [0, 0] for n in range(20)), [])))
    put(6, 1, ints(sum(PROFILES, [])))                                   # 393217
    put(6, 2, ints(sum(([(h - 2) << 4 | (l - 2), 1420 + i] for i, (h, l) in enumerate(TIPS)), [])))  # 393218
    put(6, 12, ints([65670, 65671, 65672]))                               # 393228: game sounds (no files)


if __name__ == '__main__':
    import sys
    write_pictures()
    write_sprites()
    cafe_level()
    write_tables(int(sys.argv[1]) if len(sys.argv) > 1 else 2500)   # Monte Carlo deals per hand and table size
