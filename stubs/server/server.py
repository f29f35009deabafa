#!/usr/bin/env python3
"""Stand-in for the game's own server, which cannot be had: answers the certification POST
(CertifyScreen) and the catalog POST (CommunicationScreen) on 127.0.0.1, any path.

Usage: python3 server.py [PORT] [--certify-page N]     (PORT defaults to 8766)
Pages come from pages.txt beside this file. With --certify-page N, the certification reply also
carries page N and then all other pages, so the handset shows the catalog before the game.

Request body (big-endian, UTF = u16 length + modified UTF-8), as both writeTo methods write it:
  int 1 | int 0x12345678 | int encoding | 5 x UTF | int 0 | int KIND | int 0 | int code
  KIND 1, certification: int 0 | int 3 | int version | int flagB | int counterA | int counterB
  KIND 2, catalog:       int page | int type | long id (only when type == 1)
Reply: int n | n x {int len (4 + payload) | int type | payload} | int 0x7FFFFFFF
  type 1, a catalog page (CatalogFrame.read): int navState | int page | int count | count x item
  type 2, counters (certification only): int counterA | int counterB
Item (Label.readFrom): UTF name | int lineCount | lineCount x UTF | int offsetX | int offsetY
  | int align | int iconSize (0) | int pictureSize (0) | int kind | int mode | [int linkId if
  mode == 3] | int linkType | [UTF url if linkType == 4]
"""
import argparse
import os
import struct
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PAGES_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'pages.txt')
END_MARKER = 0x7FFFFFFF
PAGE_TYPE = 1      # request type (kind) that asks for a page; also each page's navState
LINK_URL = 4       # Label.linkType of a URL
LINK_QUIT = 5      # Label.linkType that CatalogFrame answers with "quit"


def utf(text):
    """DataOutputStream.writeUTF: NUL and each UTF-16 unit of a surrogate pair as in Java."""
    data = bytearray()
    units = text.encode('utf-16-be')
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0 < c < 0x80:
            data.append(c)
        elif c < 0x800:
            data += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            data += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return struct.pack('>H', len(data)) + bytes(data)


def load_pages():
    """Returns {page number: [(verb, argument or None, [lines])]}."""
    pages, items = {}, None
    with open(PAGES_FILE, encoding='utf-8') as f:
        for raw in f:
            line = raw.strip()
            if not line or line.startswith('#'):
                continue
            verb, _, rest = line.partition(' ')
            if verb == 'page':
                items = pages.setdefault(int(rest), [])
            elif verb in ('link', 'url'):
                arg, _, text = rest.partition(' ')
                items.append((verb, arg, text.split('|')))
            elif verb in ('text', 'quit'):
                items.append((verb, None, rest.split('|')))
            else:
                raise ValueError('pages.txt: unknown line: ' + line)
    return pages


def item_bytes(verb, arg, lines):
    # Text sits right of the 48x48 picture slot, drawn from its top-left (align 1).
    out = utf('') + struct.pack('>i', len(lines)) + b''.join(utf(t) for t in lines)
    out += struct.pack('>iiiii', 52, 2, 1, 0, 0)      # offsetX, offsetY, align, iconSize, pictureSize
    if verb == 'link':
        return out + struct.pack('>iiii', PAGE_TYPE, 3, int(arg), 0)   # kind, mode 3, linkId, linkType
    if verb == 'url':
        return out + struct.pack('>iii', 0, 0, LINK_URL) + utf(arg)
    return out + struct.pack('>iii', 0, 0, LINK_QUIT if verb == 'quit' else 0)


def page_record(number, items):
    payload = struct.pack('>iii', PAGE_TYPE, number, len(items))
    payload += b''.join(item_bytes(*item) for item in items)
    return struct.pack('>ii', 4 + len(payload), 1) + payload


def reply(records):
    return struct.pack('>i', len(records)) + b''.join(records) + struct.pack('>i', END_MARKER)


class Reader:
    def __init__(self, data):
        self.data, self.pos = data, 0

    def take(self, fmt):
        value = struct.unpack_from(fmt, self.data, self.pos)
        self.pos += struct.calcsize(fmt)
        return value[0]

    def utf(self):
        size = self.take('>H')
        self.pos += size
        return self.data[self.pos - size:self.pos].decode('utf-8', 'replace')


class Handler(BaseHTTPRequestHandler):
    certify_page = None

    def send(self, status, body, kind='application/octet-stream'):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.send(200, b'Stand-in catalog server: the handset POSTs here.\n', 'text/plain')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            r = Reader(body)
            head = [r.take('>i') for _ in range(3)]
            strings = [r.utf() for _ in range(5)]
            _, kind, _, code = [r.take('>i') for _ in range(4)]
            if head[:2] != [1, 0x12345678] or kind not in (1, 2):
                raise ValueError('not a handset request')
            if kind == 1:
                _, _, flag_a, flag_b, counter_a, counter_b = [r.take('>i') for _ in range(6)]
                self.log_message('certify %s code=%d flags=%d,%d counters=%d,%d',
                                 strings, code, flag_a, flag_b, counter_a, counter_b)
                # Type 2 echoes the handset's counters, so nothing it keeps changes.
                records = [struct.pack('>iiii', 12, 2, counter_a, counter_b)]
                if self.certify_page is not None:
                    # Page N first (it is shown), then the others, so that links work on the
                    # handset without a request (it has no URL to fetch from before the game).
                    pages = load_pages()
                    for number in [self.certify_page] + sorted(set(pages) - {self.certify_page}):
                        records.append(page_record(number, pages[number]))
                return self.send(200, reply(records))
            page, request_type = r.take('>i'), r.take('>i')
            if request_type == 1:
                r.take('>q')
            self.log_message('catalog page=%d type=%d code=%d', page, request_type, code)
        except (struct.error, ValueError) as e:
            self.log_message('bad request: %s', e)
            return self.send(400, b'')
        pages = load_pages()
        if page not in pages:
            return self.send(404, b'')
        self.send(200, reply([page_record(page, pages[page])]))


def main():
    parser = argparse.ArgumentParser(description='Stand-in certification and catalog server.')
    parser.add_argument('port', nargs='?', type=int, default=8766)
    parser.add_argument('--certify-page', type=int, help='also send this page with certification')
    args = parser.parse_args()
    if args.certify_page is not None and args.certify_page not in load_pages():
        sys.exit('no page %d in %s' % (args.certify_page, PAGES_FILE))
    Handler.certify_page = args.certify_page
    server = HTTPServer(('127.0.0.1', args.port), Handler)
    print('serving on http://127.0.0.1:%d/' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
