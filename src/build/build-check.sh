#!/bin/bash
# Developer helper: runs one Maven build at a time in this checkout (several people share it).
# usage: src/build/build-check.sh [maven goals/flags...]   (default: -o -q compile)
cd "$(dirname "$0")/../.." || exit 1
[ $# -eq 0 ] && set -- -o -q compile
export AAPT_KEEP_GOING=1
exec flock /tmp/innosvet-mvn.lock mvn "$@"
