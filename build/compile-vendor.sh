#!/usr/bin/env bash
# Compiles the class written against a vendor framework (CommonDef) with the compile-time
# stand-in of that framework's ConnectivityManager members ahead of Android's classes. The
# stand-in goes to its own folder, never to the class path.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"; target="$1"; android="$2"
out="$target/stubs-compile"
mkdir -p "$out"
javac -nowarn -d "$out" -cp "$android" "$base"/stubs-compile/android/net/*.java
javac -nowarn --release 11 -d "$target/classes" -cp "$out:$target/classes:$android" \
    "$base/src/main/java/com/selnelor/dlna/util/CommonDef.java"
