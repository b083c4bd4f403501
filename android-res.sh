#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies put
# in target/aars/main and target/aars/test, puts their classes into target/classes (test-only AARs
# into target/test-classes), and compiles the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_, writing the library R classes to target/generated-sources/r.
# The app's own R.java is hand-written; res/values/public.xml pins its numbers.
set -euo pipefail
target=$1
framework=$2
top=$(cd "$(dirname "$0")" && pwd)
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$gen"

unpack() { # aar, classes folder
    local dir="${1%.aar}"
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    return 0
}

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir="${aar%.aar}"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^androidx.appcompat$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$gen" \
    --custom-package androidx.appcompat --extra-packages "$extra"
