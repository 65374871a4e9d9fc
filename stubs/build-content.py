#!/usr/bin/env python3
"""Stand-in content (not the real content hosts): builds the per-translation packages of
stubs/content/ from stubs/src/ -- menu.zip (menu.xml), html.zip (html/<chapter>.html),
json.zip (json/<chapter>.json, the verses' start times in ms) and the chapters' audio named in menu.xml (a short tone).
Run it after editing stubs/src/; serve.sh serves the result."""
import json, math, os, wave, zipfile
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
SRC, OUT = os.path.join(HERE, "src"), os.path.join(HERE, "content")
VERSE_MS, RATE = 200, 8000
STAMP = (2025, 1, 1, 0, 0, 0)  # fixed, so rebuilt zips do not change


def put(z, name, text):
    z.writestr(zipfile.ZipInfo(name, STAMP), text)


def tone(path, verses, pitch):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    n = RATE * VERSE_MS * verses // 1000
    with wave.open(path, "wb") as w:
        w.setnchannels(1), w.setsampwidth(1), w.setframerate(RATE)
        w.writeframes(bytes(128 + int(60 * math.sin(2 * math.pi * pitch * i / RATE)) for i in range(n)))


def main():
    text = json.load(open(os.path.join(SRC, "text.json")))
    for trs, chapters in text.items():
        if trs.startswith("_"):
            continue
        out = os.path.join(OUT, trs)
        menu = ET.parse(os.path.join(SRC, trs, "menu.xml")).getroot()
        audio = {"%s.%s" % (b.get("id"), c.get("n")): c.get("audio") for b in menu.iter("book") for c in b}
        with zipfile.ZipFile(os.path.join(out, "menu.zip"), "w") as z:
            put(z, "menu.xml", open(os.path.join(SRC, trs, "menu.xml")).read())
        with zipfile.ZipFile(os.path.join(out, "html.zip"), "w") as h, \
                zipfile.ZipFile(os.path.join(out, "json.zip"), "w") as j:
            for k, (ch, verses) in enumerate(sorted(chapters.items())):
                body = "".join('<p id="v%d"><sup>%d</sup> %s</p>\n' % (i + 1, i + 1, v)
                               for i, v in enumerate(verses))
                put(h, "html/%s.html" % ch, body)
                put(j, "json/%s.json" % ch, json.dumps([i * VERSE_MS for i in range(len(verses))]))
                tone(os.path.join(out, audio[ch]), len(verses), 330 + 110 * k)


if __name__ == "__main__":
    main()
