#!/usr/bin/env bash
# Starts the stand-in server (StandIn.java beside this file) with its data file stubs/standin/data.txt:
#   bash stubs/standin/run.sh [PORT]      (8080 by default, where the app's and the SDK's settings point)
set -euo pipefail
cd "$(dirname "$0")/../.."
gson=~/.m2/repository/com/google/code/gson/gson/2.8.6/gson-2.8.6.jar
[ -f "$gson" ] || mvn -B -q dependency:get -Dartifact=com.google.code.gson:gson:2.8.6
mkdir -p target/standin
javac -d target/standin -cp "$gson" stubs/standin/*.java
exec java -cp "target/standin:$gson" standin.StandIn "$@"
