#!/bin/bash
# Copies src/main/java into target/staged-src, leaving out the files listed in
# src/build/excluded-sources.txt (sources that do not compile yet; one path a line,
# relative to src/main/java, '#' starts a comment). The list only shrinks.
# usage: stage-sources.sh <basedir> <stagedir>
set -euo pipefail
BASE=$1; OUT=$2
LIST=$BASE/src/build/excluded-sources.txt
# classes of sources no longer compiled must not stay on the class path (the AAR classes that share
# target/classes are unzipped again by aapt-link.sh)
T=$(dirname "$OUT"); rm -rf "$OUT" "$T/classes" "$T/kotlin-classes"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
if [ -f "$LIST" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$LIST" | while read -r f; do
    [ -n "$f" ] && rm -f "$OUT/$f"
  done
fi
exit 0
