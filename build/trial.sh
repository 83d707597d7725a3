#!/usr/bin/env bash
# Builds and tests a private copy of the work tree, so that several people can try at once:
#   build/trial.sh NAME [maven args, e.g. -Dtest=SomeTest]
# It recomputes the left-out list in the copy (build/leftout.py), then runs `mvn test` there.
set -euo pipefail
src=$(cd "$(dirname "$0")/.." && pwd); dst=/tmp/trial-$1; shift
mkdir -p "$dst"; rsync -a --delete --exclude target --exclude .git "$src/" "$dst/"
cd "$dst"
mvn -B -q -o generate-sources dependency:build-classpath -Dmdep.outputFile=target/classpath.txt 2>&1 | grep -v caution || true
python3 build/leftout.py | tail -1
mvn -B -o --no-transfer-progress test -Dsurefire.failIfNoSpecifiedTests=false "$@"
