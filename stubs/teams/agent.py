#!/usr/bin/env python3
# Stand-in for a team's agent program, for the stand-in platform's protocol: one UTF-8 line each
# way, the name to NAME and OK to any other line, until the server closes the socket.
import argparse
import socket

# -h is the host, as the contest runner passes it, not argparse's help.
parser = argparse.ArgumentParser(add_help=False)
parser.add_argument('-h', dest='host', default='localhost')
parser.add_argument('-p', dest='port', type=int, required=True)
parser.add_argument('-n', dest='name', required=True)
args = parser.parse_args()

with socket.create_connection((args.host, args.port)) as sock:
    stream = sock.makefile('rw', encoding='utf-8', newline='\n')
    for line in stream:
        line = line.rstrip('\n')
        print(line)
        stream.write((args.name if line == 'NAME' else 'OK') + '\n')
        stream.flush()
