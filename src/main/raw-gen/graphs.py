#!/usr/bin/env python3
"""Writes the ten level graphs src/main/res/raw/dg_*.bin.

Layout: CDirectedGraph.LoadFromSceneFile; node roles: CLevel.HandleNodes. Each graph is a grid of
path nodes over the ground that the walls leave (assets.py: horobs), every node linked both ways to
its 8 neighbours, plus the level's role nodes, each linked both ways to its nearest grid node.
All nodes have attribute2 0, so the path search (CCharAI.GetNearestNode) may use any of them.
"""
import math
import os
import struct

HERO, QUEEN, KEYPOS, KEY, GUARD = 0x1, 0x2, 0x10, 0x20, 0x80
STEP = 20.0  # grid spacing: under the 26.5 units CCharAI.GetBestNodeAlongDir looks ahead
INSET = 7, 19  # x, y: 1 inside the ground assets.py keeps from the bounds (horobs): the camera shows it

# file: (the walls' bounds left, right, bottom, top as in assets.py; role nodes in file order), all
# inside the INSET. The first QUEEN is the user's (clan 1, hero at x+6), later queens are computer
# clans. ('key', x, y, dx, dy) is a key position (guard) at x, y and its key node (the noron's
# centre) at x+dx, y+dy; the noron is drawn 3 units further along dx, dy.
GRAPHS = {
    # level 11: the hero alone, one guarding globule past x = 25 (CTutorial TS_MOVE_CAMERA/ATTACK)
    'dg_01_1': ((-35, 55, 25, 95), [(HERO, -25, 60), (GUARD, 32, 60)]),
    # level 12: the user's queen; globules where TS_ATTACK2 points (30, 60); no computer queen
    'dg_01_2': ((-52, 57, 10, 110), [(QUEEN, -35, 58), (GUARD, 30, 64), (GUARD, 24, 54),
                                     (GUARD, 36, 54)]),
    # level 13: one computer queen
    'dg_01_3': ((-52, 57, 10, 110), [(QUEEN, -35, 58), (QUEEN, 38, 62)]),
    # levels 21, 22, 51: one computer queen
    'dg_02fight': ((-102, 82, -5, 133), [(QUEEN, -75, 15), (QUEEN, 55, 103)]),
    # level 23: no computer queen, one key; its noron at (51, 61), where TS_PREPARE_INFECT points
    'dg_02_3': ((-35, 55, 25, 95), [(QUEEN, -25, 58), ('key', 41, 61, 7, 0)]),
    # level 24: one computer queen, two keys
    'dg_02': ((-102, 92, -15, 140), [(QUEEN, -75, 18), (QUEEN, 65, 107),
                                     ('key', -60, 112, -4, 0), ('key', 60, 15, 4, 0)]),
    # levels 31, 32, 33, 35, 52: two computer queens
    'dg_03fight': ((-100, 100, -70, 167), [(QUEEN, 0, -40), (QUEEN, -65, 130), (QUEEN, 65, 130)]),
    # levels 34, 53: two computer queens, three keys
    'dg_03': ((-100, 100, -70, 167), [(QUEEN, 0, -40), (QUEEN, -65, 130), (QUEEN, 65, 130),
                                      ('key', -70, 45, -4, 0), ('key', 70, 45, 4, 0),
                                      ('key', 0, 95, 0, 4)]),
    # levels 41, 42, 45, 54: three computer queens
    'dg_04fight': ((-80, 95, -73, 175), [(QUEEN, 7, -43), (QUEEN, -55, 65), (QUEEN, 70, 65),
                                         (QUEEN, 7, 145)]),
    # levels 43, 44, 55: three computer queens, four keys
    'dg_04': ((-80, 95, -73, 175), [(QUEEN, 7, -43), (QUEEN, -55, 100), (QUEEN, 70, 100),
                                    (QUEEN, 7, 145), ('key', -60, 12, -4, 0),
                                    ('key', 75, 12, 4, 0), ('key', -50, 140, 0, 4),
                                    ('key', 65, 140, 0, 4)]),
}


def build(bounds, roles):
    """Returns [(att1, x, y, [indices of targets])]."""
    nodes = []
    for r in roles:
        if r[0] == 'key':
            _, x, y, dx, dy = r
            nodes.append([KEYPOS, x, y, []])
            nodes.append([KEY, x + dx, y + dy, [len(nodes) - 1]])  # first link: its key position
            nodes[-2][3].append(len(nodes) - 1)
        else:
            nodes.append([r[0], r[1], r[2], []])
    nroles = len(nodes)
    left, right, bottom, top = bounds[0] + INSET[0], bounds[1] - INSET[0], bounds[2] + INSET[1], bounds[3] - INSET[1]
    nx, ny = math.ceil((right - left) / STEP), math.ceil((top - bottom) / STEP)
    grid = {}
    for j in range(ny + 1):
        for i in range(nx + 1):
            grid[i, j] = len(nodes)
            nodes.append([0, left + i * (right - left) / nx, bottom + j * (top - bottom) / ny, []])
    for (i, j), n in grid.items():
        for di in (-1, 0, 1):
            for dj in (-1, 0, 1):
                if (di or dj) and (i + di, j + dj) in grid:
                    nodes[n][3].append(grid[i + di, j + dj])
    for n in range(nroles):
        g = min(grid.values(), key=lambda m: (nodes[m][1] - nodes[n][1]) ** 2 + (nodes[m][2] - nodes[n][2]) ** 2)
        nodes[n][3].append(g)
        nodes[g][3].append(n)
    return nodes


def encode(nodes):
    body = struct.pack('<i', len(nodes))
    for n, (att1, x, y, links) in enumerate(nodes):
        body += bytes(60) + struct.pack('<iiifff', n + 1, att1, 0, x, y, 0.0) + bytes(48)
        body += b'\0\0' + struct.pack('<i', len(links)) + b''.join(struct.pack('<i', t + 1) for t in links)
    data = struct.pack('<ii', 0x10AC0021, len(body)) + body
    return struct.pack('<iidii', 0x10AC0020, 0, 2.0, len(data), 0) + data


if __name__ == '__main__':
    raw = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'res', 'raw')
    for name, (bounds, roles) in GRAPHS.items():
        with open(os.path.join(raw, name + '.bin'), 'wb') as f:
            f.write(encode(build(bounds, roles)))
