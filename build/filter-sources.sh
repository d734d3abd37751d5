#!/usr/bin/env bash
# Copy src/main/java into the compiled source root, leaving out the files listed in
# build/excluded-sources.txt (paths relative to src/main/java; '#' starts a comment).
# Args: basedir outdir
set -euo pipefail
BASE=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
n=0
while read -r f; do
  f=${f%%#*}; f=$(echo "$f" | xargs)
  [ -n "$f" ] || continue
  [ -e "$OUT/$f" ] || { echo "excluded-sources: no such file: $f" >&2; exit 1; }
  rm -f "$OUT/$f"; n=$((n + 1))
done < "$BASE/build/excluded-sources.txt"
echo "filter-sources: $n files left out of the build"
