#!/usr/bin/env bash
# Lays out what javac and kotlinc compile in target/src: every file of src/main/java and stubs/,
# but for those that build/left-out.txt names (one path a line, relative to src/main/java; # starts a comment).
set -euo pipefail
t=target/src; rm -rf $t; mkdir -p $t
grep -v '^\s*\(#\|$\)' build/left-out.txt | sort -u > target/left-out.sorted || true
for root in src/main/java stubs; do
  [ -d $root ] || continue
  (cd $root && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) | comm -23 - target/left-out.sorted |
  while read -r f; do mkdir -p "$t/$(dirname "$f")"; ln -sf "$PWD/$root/$f" "$t/$f"; done
done
