#!/usr/bin/python3
"""Writes every src/main/res/raw file except the level graphs dg_*.bin (graphs.py writes those).

Placeholder content, plain but working, in the layouts the engine's loaders read:
C3DModel.Load/CMesh.LoadMesh (models), CAnimationSet.Load, CTexture.CreateFromFile (.ist),
BitmapFactory (img_*.png), G.InitPrograms (shaders), SoundPool/MediaPlayer (.wav).
All numbers little-endian. Model units: characters are drawn at 0.09 of model size; UI panels are
in the panel's own units (UI.DrawCharsUI); the rest in world units. The camera looks down -Z and
shows world +X on the screen's left, so quads carry u = 0 at their +X edge and v = 0 at the top.
Needs PIL (Debian's python3-pil, for /usr/bin/python3) and the DejaVu font (fonts-dejavu-core).
"""
import colorsys, math, os, struct, wave, zlib
from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'res', 'raw')
done = set()


def put(name, data):
    done.add(name)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(w, h, px):  # px(x, y) -> (r, g, b, a)
    raw = b''.join(b'\0' + bytes(c for x in range(w) for c in px(x, y)) for y in range(h))
    ck = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + ck(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + ck(b'IDAT', zlib.compress(raw)) + ck(b'IEND', b''))


def tex(c, w=8, h=8):  # "IS Texture File" container, one layer (c: colour or px), first 100 bytes stored + i*i
    p = bytearray(png(w, h, c if callable(c) else lambda x, y: c))
    for i in range(min(100, len(p))):
        p[i] = (p[i] + i * i) & 255
    return b'IS Texture File\0' + struct.pack('<iifii', 1, 0, 0.0, 1, len(p)) + bytes(p)


def wav(name, secs, hz):  # 16-bit mono 8 kHz, a quiet tone
    with wave.open(os.path.join(OUT, name), 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(8000)
        w.writeframes(b''.join(struct.pack('<h', int(700 * math.sin(2 * math.pi * hz * i / 8000)))
                               for i in range(int(8000 * secs))))
    done.add(name)


# ---------------------------------------------------------------- models
F = lambda *v: struct.pack('<%df' % len(v), *v)
I = lambda *v: struct.pack('<%di' % len(v), *v)
ck = lambda i, d: I(0x10AC0000 | i, len(d)) + d  # chunk: id, true size, payload
txt = lambda s: I(len(s)) + s.encode()


def frame(name, body, m=None, ik=False, data=False):
    m = m or [1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1]  # rows; translation in 12-14
    d = ck(9, txt(name)) + ck(5, F(*m)) + body
    if data:  # JTRANSFORMATIONDATA (72 bytes at version 1.0), equal to the identity matrix
        d += ck(0xD, F(1, 1, 1, 0, 0, 0) + I(0) + F(0, 0, 0) + I(0) + F(0, 0, 0) + I(0) + F(0, 0, 0))
    return ck(0xA if ik else 4, d)


def joint2(h):  # inverse of G.mJointLocal, then to h: accessories (drawn at mJointLocal*joint2) sit at h
    cx, sx, cy, sy = math.cos(-1.53), math.sin(-1.53), math.cos(-1.570796), math.sin(-1.570796)
    R = [(cy, 0, -sy), (sx * sy, cx, sx * cy), (cx * sy, -sx, cx * cy)]
    t = (-19.05, -0.85, 0)
    return ([x for i in range(3) for x in (R[0][i], R[1][i], R[2][i], 0)]
            + [h[j] - sum(t[i] * R[j][i] for i in range(3)) for j in range(3)] + [1])


def model(VF, kind='u', n=(0, 0, 1), h=(0, 24, 0)):
    """VF: (vertices, faces). kind 'u': UV only; 'n': normals and UV; 's': skinned on joint1."""
    V, Fs = VF
    nv = len(V)
    ax = [[v[k] for v in V] for k in range(3)]
    uv = lambda k, c: (max(ax[k]) - c) / (max(ax[k]) - min(ax[k])) if max(ax[k]) > min(ax[k]) else 0.5
    b = 1 if max(ax[1]) > min(ax[1]) else 2  # v along y, or along z for the XZ models
    d = ck(2, I(nv) + F(*[c for v in V for c in v]))
    d += ck(3, I(len(Fs)) + I(*[x for f in Fs for x in [len(f)] + f]))
    d += ck(6, I(nv) + F(*[c for v in V for c in (uv(0, v[0]), uv(b, v[b]))]))
    if kind != 'u':
        d += ck(7, I(nv) + F(*n * nv))
    d += ck(8, I(len(Fs), 1) + I(*[0] * len(Fs)) + txt('m') + F(1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0))
    if kind == 's':  # every vertex weighs 1 on joint1
        d += ck(0xB, I(nv, 1, 3, 0, 0) + txt('joint1') + I(nv) + b''.join(I(i) + F(1) for i in range(nv)))
    body = frame('root', ck(1, d))
    if kind == 's':
        body += frame('joint1', frame('joint2', b'', joint2(h), ik=True), ik=True, data=True)
    return I(0x10AC0000, 0) + struct.pack('<d', 1.0) + I(len(body), 0) + body


def poly(pts, z=0.0):
    return [(x, y, z) for x, y in pts], [list(range(len(pts)))]


def quad(x0, x1, y0, y1, z=0.0):
    return poly([(x0, y0), (x1, y0), (x1, y1), (x0, y1)], z)


def merge(*parts):
    V, Fs = [], []
    for v, f in parts:
        Fs += [[i + len(V) for i in face] for face in f]
        V += v
    return V, Fs


def border(x0, x1, y0, y1, t=2.0, z=-0.5):  # a frame of walls t thick inside x0..x1, y0..y1
    return merge(quad(x0, x1, y0, y0 + t, z), quad(x0, x1, y1 - t, y1, z),
                 quad(x0, x0 + t, y0 + t, y1 - t, z), quad(x1 - t, x1, y0 + t, y1 - t, z))


xz = lambda r, y: ([(-r, y, -r), (r, y, -r), (r, y, r), (-r, y, r)], [[0, 1, 2, 3]])
M = {
    # characters (skinned; y from the feet up, joint2 goes to the top centre h)
    'm_normalchar': (quad(-9, 9, 0, 22), 's', (0, 0, 1), (0, 22, 0)),
    'm_warrior': (poly([(-10, 0), (10, 0), (10, 18), (0, 25), (-10, 18)]), 's', (0, 0, 1), (0, 25, 0)),
    'm_defender': (quad(-12, 12, 0, 20), 's', (0, 0, 1), (0, 20, 0)),
    'm_shooter': (quad(-7, 7, 0, 25), 's', (0, 0, 1), (0, 25, 0)),
    'm_globule': (poly([(0, 0), (10, 10), (0, 20), (-10, 10)]), 's', (0, 0, 1), (0, 20, 0)),
    'm_queen': (poly([(-8, 0), (8, 0), (15, 13), (8, 26), (-8, 26), (-15, 13)]), 's', (0, 0, 1), (0, 26, 0)),
    'noron': (xz(1.5, 0), 's', (0, 1, 0)),  # world units, in XZ: its world matrix turns XZ to XY
    'noron_plane': (xz(2.5, 0.2), 'u'),  # ray-tested (CLevel.GetNoron)
    # accessories, around joint2 (character model units, in front of the body)
    'healhat': (quad(-4, 4, -1, 3, 1.5), 'n'),
    'magician_hat': (poly([(-5, -1), (5, -1), (0, 9)], 1.5), 'n'),
    'battery': (quad(8, 12, -16, -8, 1.5), 'n'),
    # per character, world units scaled by the character's strength
    'charcd': (quad(-1.5, 1.5, -1.5, 1.5), 'u'),  # ray-tested (G.UserSelectedChar)
    'select_plane': (quad(-1.8, 1.8, -1.8, 1.8), 'u'),
    'boost_effect': (quad(-2, 2, -1.6, 0.4, -0.3), 'u'),
    'hpback': (quad(-1.4, 1.4, 1.74, 2.06, 0.6), 'u'),
    'uihp': (quad(-1.33, 1.33, 1.78, 2.02, 0.6), 'u'),  # G.DrawHPManaBar keeps x = 1.33 fixed
    'manaback': (quad(-1.4, 1.4, 1.49, 1.71, 0.6), 'u'),
    'uimana': (quad(-1.33, 1.33, 1.52, 1.68, 0.6), 'u'),
    'levelup_plane': (quad(-1.3, 1.3, -0.35, 0.35, 0.5), 'u'),
    'invul_sphere': (([(1.8, .1, 0), (-1.8, .1, 0), (0, 1.9, 0), (0, -1.7, 0), (0, .1, 1.8), (0, .1, -1.8)],
                      [[a, b, c] for a in (0, 1) for b in (2, 3) for c in (4, 5)]), 'u'),
    # character panel, in the panel's units (UI.DrawCharsUI): items at y 7.5 + fY, buttons and
    # the hand's points at UI.GetCapItemPos (0, 7.5, 2.15) and UI.GetButtonPos (0, 3.2, 2.3)
    'charui': (quad(-4.8, 4.8, 2.2, 12.6, 2), 'u'),
    'charui2': (quad(-4.8, 4.8, 2.2, 8.3, 2), 'u'),
    'charui3': (quad(-4.8, 4.8, 2.2, 8.3, 2), 'u'),
    'uicapitem': (quad(-4.4, 4.4, 6.95, 8.05, 2.15), 'u'),
    'charuibutton': (quad(-2, 2, 2.7, 3.7, 2.3), 'u'),
    'charuitab': (quad(-1.4, 1.4, 12.75, 13.45, 2), 'u'),  # above the panel: tabs are hit off it
    'upgradebar': (quad(-0.5, 0.5, 5.5, 6.5, 2.1), 'u'),
    # tutorial (CTutorial.Render scales these by the camera distance)
    'hand_tap': (poly([(0, 0), (0.3, 0.6), (-0.3, 0.6)]), 'u'),  # fingertip at the origin
    'hand_move': (poly([(0, -0.35), (0.35, 0), (0, 0.35), (-0.35, 0)]), 'u'),
    'tut_text': (quad(-0.8, 0.8, -0.4, 0.4), 'u'),  # the 256x128 bubble
    # scene: background under the goo layers (fluid04 at z -1, rotated) under the walls
    'sui_bg': (quad(-150, 150, -150, 150, -3), 'u'),
    'fluid04': (quad(-250, 250, -250, 250, -1), 'u'),
}
for k in range(1, 6):
    w, t = 4.5 + 0.5 * k, 3.5 + 0.5 * k
    M['crown0%d' % k] = (poly([(1 - w, -1), (w - 1, -1), (w, t), (-w, t)], 1.5), 'n')
for k in range(1, 5):
    M['armor0%d' % k] = (quad(-7 - .5 * k, 7 + .5 * k, -16, -6, 1.5), 'n')
for b in ('bg02', 'bg03', 'bg04'):
    M[b] = (quad(-300, 300, -250, 350, -2), 'u')
# Walls (drawn) along each level's camera bounds (CLevel.CameraBounds), their y sides 12 further in:
# G.ControlCameraBounds never shows ground nearer those bounds (16:9, closest zoom). 01_1 and 02_3
# (levels 11, 23, which share verobs01_1) reach 10 past +x, where level 23's key lies (CTutorial
# points at its noron, 51, 61). Obstacles, for the lines that C3DModel.NearestIntersectPos tests:
# verobs/charclearobs are the walls' inner faces, upright, met by the lines IsPosClear and
# IsCharClear cast along the ground; horobs is the ground IsPosValid refuses, met by its vertical
# line: all but the inside kept 4 from the faces, more than the radius + 1 by which IsPosClear
# keeps a path off them.
obs = {}
for w, (x0, x1, y0, y1) in {'01_1': (-35, 55, 25, 95), '01_2': (-52, 57, 10, 110), '02fight': (-102, 82, -5, 133),
                            '02_3': (-35, 55, 25, 95), '02': (-102, 92, -15, 140), '03fight': (-100, 100, -70, 167),
                            '03': (-100, 100, -70, 167), '04fight': (-80, 95, -73, 175), '04': (-80, 95, -73, 175)}.items():
    y0, y1 = y0 + 12, y1 - 12
    M['walls' + w] = (border(x0, x1, y0, y1), 'n')
    c = [(x0 + 2, y0 + 2), (x1 - 2, y0 + 2), (x1 - 2, y1 - 2), (x0 + 2, y1 - 2)]
    obs['verobs' + w] = obs['charclearobs' + w] = merge(*[([p + (-9,), q + (-9,), q + (9,), p + (9,)], [[0, 1, 2, 3]])
                                                          for p, q in zip(c, c[1:] + c[:1])])
    obs['horobs' + w] = merge(quad(-1e3, 1e3, -1e3, y0 + 6), quad(-1e3, 1e3, y1 - 6, 1e3),
                              quad(-1e3, x0 + 6, y0 + 6, y1 - 6), quad(x1 - 6, 1e3, y0 + 6, y1 - 6))
for o in ('horobs01_1 horobs01_2 horobs02 horobs02_3 horobs02fight horobs03 horobs03fight horobs04 '
          'horobs04fight verobs01_1 verobs01_2 verobs02 verobs02fight verobs03 verobs04 verobs04fight '
          'charclearobs01_2 charclearobs02 charclearobs02fight charclearobs03 charclearobs04').split():
    M[o] = (obs[o], 'u')
for name, args in M.items():
    put(name + '.bin', model(*args))


# ---------------------------------------------------------------- animations (all on joint1)
def anim(key, times, values):  # key type: 1 translate Y, 3/4/5 rotate X/Y/Z
    sub = ck(0x12, I(key, len(times)) + F(*times) + F(*values))
    body = ck(0x11, txt('joint1') + sub)
    return I(0x10AC0010, 0) + struct.pack('<d', 1.0) + I(len(body), 1) + body


bob = (1, (0, .5, 1), (0, 1.5, 0))
sway = lambda a, s: (5, (0, s / 4, s / 2, 3 * s / 4, s), (0, a, 0, -a, 0))
A = {'anim_stand01': bob, 'anim_move01': sway(.12, .6), 'anim_fight01': (5, (0, .25, .5), (0, -.3, 0)),
     'anim_shoot': (1, (0, .5, 1), (0, -1.5, 0)), 'anim_hhappy01': (1, (0, .25, .5), (0, 6, 0)),
     'anim_glob_stand': bob, 'anim_glob_move': sway(.15, .6), 'anim_glob_fight': (5, (0, .25, .5), (0, .3, 0)),
     'queen_stand01': bob, 'queen_figure01': sway(.1, 1), 'queen_figure02': sway(.2, 1.5),
     'queen_figure03': (1, (0, .5, 1), (0, 3, 0)), 'queen_sleep': (1, (0, 1, 2), (0, -1, 0)),
     'queen_fear': sway(.25, .4), 'queen_bore': (1, (0, .5, 1), (0, -2, 0)),  # 0..1 s: birth at 0.9
     'queen_move': sway(.12, .6), 'anim_qhappy01': (1, (0, .25, .5), (0, 6, 0)),
     'anim_noron': (4, (0, .5, 1, 1.5, 2), (0, .5, 0, -.5, 0))}
for name, a in A.items():
    put(name + '.bin', anim(*a))

# ---------------------------------------------------------------- IS textures (one colour each, or a word or arrow)
hsv = lambda h, s, v, a=255: tuple(int(255 * c) for c in colorsys.hsv_to_rgb(h % 1, s, v)) + (a,)
T = {'white': (255, 255, 255, 255), 'hpback': (30, 30, 30, 110), 'upgbar': (60, 200, 60, 255),
     'selected': (255, 230, 40, 170), 'controlable': (255, 255, 255, 90), 'underboost': (255, 140, 0, 150),
     'invul_sphere': (150, 230, 255, 128), 'levelup': (255, 215, 60, 220), 'track': (230, 230, 230, 150),
     'bullet': (255, 240, 60, 255), 'heal01': (80, 255, 120, 220), 'goldoverhead': (255, 200, 30, 255),
     'globule': (150, 170, 40, 255), 'noron': (200, 40, 200, 255), 'noron_light': (255, 255, 255, 128),
     'healhat': (250, 250, 250, 255), 'freezer': (120, 200, 255, 255), 'booster': (255, 90, 30, 255),
     'battery': (180, 255, 40, 255), 'hand_tap': (255, 225, 190, 255), 'hand_move': (255, 205, 160, 255),
     'simiyalogo': (70, 40, 110, 255), 'mwlogo': (40, 110, 70, 255), 'fblogo': (60, 90, 160, 255),
     'gp_signin': (40, 170, 60, 255), 'gp_signout': (210, 60, 40, 255), 'store': (150, 60, 170, 255),
     'plus': (60, 190, 60, 255), 'bg_numbers': (20, 20, 40, 150), 'sound_on': (60, 220, 80, 255),
     'sound_off': (120, 40, 40, 255), 'music_on': (60, 130, 240, 255), 'music_off': (60, 60, 80, 255),
     'pausebutton': (200, 200, 210, 255), 'skip': (240, 150, 30, 255), 'arrow': (250, 220, 40, 255)}
for k in range(7):
    T['char0%d' % (k + 1)] = hsv(k / 7, .85, .95)  # clan / skin colours
    T['queen0%d' % (k + 1)] = hsv(k / 7 + .07, .6, .65)
for k, c in enumerate([(255, 210, 40), (200, 200, 215), (205, 125, 50), (210, 30, 60), (30, 190, 90)]):
    T['crown0%d' % (k + 1)] = c + (255,)
for k, c in enumerate([(130, 130, 130), (70, 110, 170), (150, 40, 40), (40, 40, 45), (190, 160, 60)]):
    T['armor0%d' % (k + 1)] = c + (255,)
for k in range(1, 4):
    T['pur_gold%d' % k] = hsv(.12, .9 - .15 * k, .95)
for k in range(1, 5):
    T['pur_gem%d' % k] = hsv(.5 + .03 * k, .8, .95 - .1 * k)
for k, s in enumerate('01 02 03 04 05 06 08 09 10 12 13 16'.split()):
    T['bg' + s], T['wall' + s], T['goo' + s] = hsv(k / 12, .5, .35), hsv(k / 12 + .05, .35, .8), hsv(k / 12 + .1, .5, .5, 128)
lum = lambda c: sum(k * (v / 255 / 12.92 if v <= 10 else ((v / 255 + .055) / 1.055) ** 2.4)
                    for k, v in zip((.2126, .7152, .0722), c))  # WCAG relative luminance


def word(c, text, w, h):  # the word, black or white (the one reading better), on the button's colour
    im, size = Image.new('RGBA', (w, h), c), h
    d = ImageDraw.Draw(im)
    while True:
        f = ImageFont.truetype('/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf', size)
        b = d.multiline_textbbox((w / 2, h / 2), text, f, anchor='mm', align='center', spacing=4)
        if b[2] - b[0] <= .9 * w and b[3] - b[1] <= .8 * h:
            break
        size -= 1
    d.multiline_text((w / 2, h / 2), text, (0, 0, 0, 255) if lum(c[:3]) > .18 else (255, 255, 255, 255), f,
                     anchor='mm', align='center', spacing=4)
    return tex(lambda x, y: im.getpixel((x, y)), w, h)


W = {n: word(T[n], *a) for n, a in {'fblogo': ('Facebook', 128, 128), 'sound_on': ('Sound\non', 128, 128),
     'sound_off': ('Sound\noff', 128, 128), 'music_on': ('Music\non', 128, 128), 'music_off': ('Music\noff', 128, 128),
     'gp_signin': ('Sign in', 256, 64), 'gp_signout': ('Sign out', 256, 64), 'store': ('Store', 128, 128),
     'plus': ('+', 32, 32), 'pausebutton': ('Pause', 64, 64), 'skip': ('Skip', 64, 64)}.items()}
arrow = lambda x, y: (6 <= x < 34 and abs(y - 31.5) < 9) or (30 <= x and abs(y - 31.5) < (58 - x) * .9)
W['arrow'] = tex(lambda x, y: T['arrow'] if arrow(x, y) else (0, 0, 0, 0), 64, 64)  # points right; -width: left
for name, c in T.items():
    put('tex_%s.ist' % name, W.get(name) or tex(c))


# ---------------------------------------------------------------- images (16x16, one shape)
def img(shape, c):
    inside = {'rect': lambda dx, dy: True, 'disc': lambda dx, dy: dx * dx + dy * dy <= 56,
              'diamond': lambda dx, dy: abs(dx) + abs(dy) <= 8, 'frame': lambda dx, dy: max(abs(dx), abs(dy)) > 5,
              'cross': lambda dx, dy: abs(abs(dx) - abs(dy)) < 2, 'box': lambda dx, dy: max(abs(dx), abs(dy)) < 6,
              'bar': lambda dx, dy: abs(dx) < 5 and abs(dy) < 7}[shape]
    return png(16, 16, lambda x, y: c + (255,) if inside(x - 7.5, y - 7.5) else (0, 0, 0, 0))


G = {'bgbutton': ('rect', (0, 110, 130)), 'btnblue': ('rect', (30, 90, 200)), 'btngreen': ('rect', (40, 150, 40)),
     'btnorange': ('rect', (225, 120, 20)), 'bgcharui': ('rect', (35, 55, 85)), 'bgcharui2': ('rect', (45, 65, 95)),
     'bgcharui3': ('rect', (35, 55, 85)), 'bgitem': ('rect', (12, 18, 30)), 'bgmenu': ('rect', (10, 22, 24)),
     'bgdefeat': ('rect', (95, 25, 25)), 'mpbg': ('rect', (40, 40, 95)), 'tabon': ('rect', (70, 120, 185)),
     'taboff': ('rect', (50, 60, 80)), 'off': ('rect', (175, 40, 40)), 'offbtn': ('rect', (200, 70, 30)),
     'offer_gem': ('rect', (40, 100, 160)), 'englogo': ('rect', (85, 45, 125)), 'line': ('rect', (200, 200, 200)),
     'tutbg': ('rect', (245, 240, 215)), 'tutbgarrow': ('rect', (245, 240, 215)), 'coin': ('disc', (240, 190, 40)),
     'energy': ('bar', (150, 230, 40)), 'timer': ('disc', (230, 230, 230)), 'tick': ('disc', (40, 200, 60)),
     'gem': ('diamond', (60, 200, 230)), '5stars': ('diamond', (255, 210, 0)), 'upgradebtn': ('diamond', (50, 180, 50)),
     'redcross': ('cross', (220, 30, 30)), 'checkbox': ('frame', (235, 235, 235)), 'lock': ('box', (150, 150, 150))}
for name, (s, c) in G.items():
    put('img_%s.png' % name, img(s, c))

# ---------------------------------------------------------------- shaders (GLSL ES 1.00, v * M)
VARY = 'varying vec2 v_T;varying vec4 v_C;\n'
LIGHT = 'uniform vec3 u_vLightDir;uniform vec4 u_vDLDiffuseColor;uniform vec4 u_vDLAmbientColor;\n'
SPECU = 'uniform vec3 u_vEye;uniform vec4 u_vDLSpecularColor;\n'
DIFF = 'v_C=vec4(u_vDLAmbientColor.rgb+u_vDLDiffuseColor.rgb*max(dot(n,-u_vLightDir),0.0),u_vDLDiffuseColor.w);\n'
SPEC = ('v_C.rgb+=u_vDLSpecularColor.rgb*pow(max(dot(n,normalize(normalize(u_vEye-p.xyz)-u_vLightDir)),0.0),'
        'max(u_vDLSpecularColor.w,1.0));\n')
LIT = ('attribute vec3 a_Position;attribute vec3 a_Normal;attribute vec2 a_TextureCoordinates;uniform mat4 u_mTransformation;\n'
       + LIGHT + '%s' + VARY + 'void main(){vec4 p=vec4(a_Position,1.0);vec3 n=normalize(a_Normal);'
       'gl_Position=p*u_mTransformation;v_T=a_TextureCoordinates;\n' + DIFF + '%s}\n')
PS = ('precision mediump float;uniform sampler2D u_TextureUnit;varying vec2 v_T;varying vec4 v_C;\n'
      'void main(){vec4 t=texture2D(u_TextureUnit,v_T);gl_FragColor=vec4(t.rgb*v_C.rgb,t.a*v_C.a);}\n')
S = {'vs_char_nospec': LIT % ('', ''), 'vs_level_nospec': LIT % ('', ''), 'vs_level': LIT % (SPECU, SPEC),
     'ps_char': PS, 'ps_level': PS,
     'vs_char': 'attribute vec3 a_Position;attribute vec3 a_BWeights;attribute vec3 a_BIndices;attribute vec3 a_Normal;\n'
                'attribute vec2 a_TextureCoordinates;uniform mat4 u_mVxP;uniform vec4 u_mBlendMatrices[64];\n' + LIGHT + SPECU + VARY +
                'mat4 B(float i){int k=int(i+0.5)*4;\n'
                'return mat4(u_mBlendMatrices[k],u_mBlendMatrices[k+1],u_mBlendMatrices[k+2],u_mBlendMatrices[k+3]);}\n'
                'void main(){mat4 m=B(a_BIndices.x)*a_BWeights.x+B(a_BIndices.y)*a_BWeights.y+B(a_BIndices.z)*a_BWeights.z;\n'
                'vec4 p=vec4(a_Position,1.0)*m;vec3 n=normalize((vec4(a_Normal,0.0)*m).xyz);gl_Position=p*u_mVxP;'
                'v_T=a_TextureCoordinates;\n' + DIFF + SPEC + '}\n',
     'vs_nolight': 'attribute vec3 a_Position;attribute vec2 a_TextureCoordinates;uniform mat4 u_mTransformation;varying vec2 v_T;\n'
                   'void main(){gl_Position=vec4(a_Position,1.0)*u_mTransformation;v_T=a_TextureCoordinates;}\n',
     'ps_nolight': 'precision mediump float;uniform sampler2D u_TextureUnit;varying vec2 v_T;\n'
                   'void main(){gl_FragColor=texture2D(u_TextureUnit,v_T);}\n',
     'ps_nolightcolor': 'precision mediump float;uniform sampler2D u_TextureUnit;uniform vec4 u_Color;varying vec2 v_T;\n'
                        'void main(){gl_FragColor=texture2D(u_TextureUnit,v_T)*u_Color;}\n',
     'vs_point': 'attribute vec3 a_Position;attribute float a_Index;uniform mat4 u_mVxP;uniform vec4 u_vData[50];\n'
                 'uniform vec4 u_vColor[50];varying vec4 v_C;void main(){int i=int(a_Index+0.5);\n'
                 'gl_Position=vec4(a_Position+u_vData[i].xyz,1.0)*u_mVxP;gl_PointSize=u_vData[i].w;v_C=u_vColor[i];}\n',
     'ps_point': 'precision mediump float;uniform sampler2D u_TextureUnit;varying vec4 v_C;\n'
                 'void main(){gl_FragColor=texture2D(u_TextureUnit,gl_PointCoord)*v_C;}\n'}
for name, src in S.items():
    put(name + '.glsl', src.encode())

# ---------------------------------------------------------------- sounds
for k, name in enumerate(sorted(f for f in os.listdir(OUT) if f.endswith('.wav'))):
    wav(name, .5 if name[0] == 'm' else .15, 300 + 40 * k)

left = sorted(f for f in os.listdir(OUT) if f not in done and not f.startswith('dg_'))
print('wrote %d files' % len(done) + ('; not written: ' + ' '.join(left) if left else ''))
