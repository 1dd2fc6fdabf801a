#!/bin/sh
# Builds each stand-in native library stubs/native/NAME.c into OUT/libNAME.so with the machine's gcc.
# The app loads them with System.loadLibrary; the tests and the start command put OUT on java.library.path.
set -e
out="$1"; mkdir -p "$out"
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
for c in "$(dirname "$0")"/*.c; do
	[ -f "$c" ] || continue
	n=$(basename "$c" .c)
	gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$n.so" "$c"
done
