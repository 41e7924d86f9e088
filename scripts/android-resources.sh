#!/bin/bash
# Does for the Maven build what Android's Gradle plugin would: unpacks the AARs that Maven
# fetched into target/aar (their classes go to target/classes), links the app's, Capacitor's
# and the AARs' resources with aapt against the platform's framework-res.apk into
# target/resources.ap_, writes an R class for each library package, and tells Robolectric
# where the linked resources, assets and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -d "$CAP" ] || npm install --no-audit --no-fund

rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
packages=() res=()
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  dir="$T/aar-x/$(basename "$aar" .aar)" classes="$T/classes"
  [[ $aar == */aar-test/* ]] && classes="$T/test-classes"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
  done
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ]; then
    # framework-res.apk is Android 10's: attributes and qualifiers it lacks are dropped.
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
PROPS
