#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): puts the AARs' classes on the class path, links the app's and
# the AARs' resources with Debian's aapt, writes each AAR's R and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r && mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/kiosk.ap_ -J $t/aar
for d in $t/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  mkdir -p "$t/generated-sources/r/${p//.//}"
  sed "s/^package com\.valmefen\.kiosk;/package $p;/" $t/aar/R.java > "$t/generated-sources/r/${p//.//}/R.java"
done
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/kiosk.ap_
android_custom_package=com.valmefen.kiosk
P
