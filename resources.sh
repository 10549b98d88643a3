#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (a Capacitor app's Android project does this with
# Gradle): puts each AAR's classes on the class path, makes the R classes of Capacitor and of the
# AARs with Debian's aapt, and packs the resource APK and test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/res" "$T/assets"

# Maven puts no AAR on a class path: their classes.jar go into the output folders.
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
for jar in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
done
for jar in "$T"/aar-test/*/classes.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d "$T/test-classes"
done

# Debian's aapt v1 rejects <id name="x"/> in values: each AAR's res is linked from a rewritten copy.
res=() packages=()
for dir in "$T"/aar/*/; do
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  name=$(basename "$dir")
  rm -rf "$T/res/$name" && cp -r "$dir/res" "$T/res/$name"
  grep -rlZ '<id ' "$T/res/$name" | xargs -0r sed -i -E 's#<id ([^>]*[^/])/?>(</id>)?#<item type="id" \1/>#g' || true
  res+=(-S "$T/res/$name")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.loader and androidx.viewpager keep the R classes written in src/main/java.
  case "$pkg" in androidx.loader|androidx.viewpager) ;; *) packages+=("$pkg") ;; esac
done

# Framework resources: the manifest and resources.arsc of android-all 14 (aapt can't read 15's).
(cd "$T/framework" && rm -f framework-res.zip && unzip -qo android-all-14.jar AndroidManifest.xml resources.arsc \
  && zip -q framework-res.zip AndroidManifest.xml resources.arsc)

# Assets: the app's and Capacitor's native-bridge.js.
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
  -I "$T/framework/framework-res.zip" -A "$T/assets" \
  -J "$T/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=im.ipstream.player
PROPS
