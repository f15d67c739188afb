#!/bin/bash
# Native step of the build: compiles stubs/jni/mm_jni.c, the stand-in for the app's native audio
# library (decoders and encoder handed on to Debian's libavcodec), into <target>/native/libmm_jni.so,
# which the tests and the start find through java.library.path.
set -euo pipefail
target="$(mkdir -p "$1" && cd "$1" && pwd)"
base="$(cd "$(dirname "$0")/.." && pwd)"
src="$base/stubs/jni/mm_jni.c"
lib="$target/native/libmm_jni.so"
jdk="${JAVA_HOME:-}"
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
  jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$target/native"
if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ] || [ "$0" -nt "$lib" ]; then
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$src" \
    $(pkg-config --cflags --libs libavcodec libavutil)
fi
