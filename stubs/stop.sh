#!/bin/bash
# Stops the stand-in for the app's outside servers started by stubs/start.sh. Run from the repo root.
P=target/stubs/server.pid
[ -f $P ] || { echo "stubs not running"; exit 0; }
kill "$(cat $P)" 2>/dev/null && echo "stubs stopped (pid $(cat $P))"
rm -f $P
