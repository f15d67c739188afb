#!/bin/bash
# Resource step of the build (generate-sources): unpacks the AARs that the dependency plugin
# copied, puts their classes into the classes folder, and runs Debian's aapt over the app's
# resources and theirs. Makes R.java (the app's in com.mirabex.tunekast3, the libraries' in
# their own packages), the binary resource package, and the test_config.properties through
# which Robolectric finds them.
set -euo pipefail
target="$(mkdir -p "$1" && cd "$1" && pwd)"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/aapt"
unpacked="$target/aar-unpacked"
classes="$target/classes"
mkdir -p "$gen" "$unpacked" "$classes"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  # the old support library's classes never replace AndroidX's copies under the same names
  # (android.support.v4.media: AndroidX media's MediaSessionCompat has members the old one lacks)
  case "$name" in support-*) keep=-n ;; *) keep=-o ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q $keep "$dir/classes.jar" -d "$classes"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    # The old support library (Facebook SDK 4.x needs it) repeats AndroidX's resources under the
    # same names, which aapt refuses twice: its R is made from AndroidX's copies instead.
    case "$package" in android.support.*) ;; *) res_args+=(-S "$dir/res") ;; esac
    packages+=("$package")
  fi
done

# com.elmelia.ads.lw (the ad SDK kept in the app) and com.mirabex.media read their own R for resources in the app
packages+=(com.elmelia.ads.lw com.mirabex.media)
# AARs that only the tests use (Robolectric's androidx.test): classes only, into the test classes
mkdir -p "$target/test-classes"
for aar in "$target"/aars-test/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$target/aars/$(basename "$aar")" ] && continue
  rm -rf "$unpacked/test"; mkdir -p "$unpacked/test"
  unzip -q -o "$aar" classes.jar -d "$unpacked/test" && unzip -q -o "$unpacked/test/classes.jar" -d "$target/test-classes"
done
rm -rf "$target/test-classes/META-INF"

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$framework" \
  --custom-package com.mirabex.tunekast3 \
  ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"

rm -rf "$classes/META-INF"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.mirabex.tunekast3
PROPS
