#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (called by exec-maven-plugin from the
# project folder): unpacks each AAR's classes onto target/classes, has Debian's aapt make R and
# target/resources.ap_ (app resources first, then the AARs'; assets with the font copy), and writes
# Robolectric's config.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
classes="$t/classes"
mkdir -p "$classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
rm -rf "$t/aar-unpacked"

res_dirs=()
packages=()
for aar in "$t"/aars/*.aar; do
  dir="$t/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 does not read aapt2's short form of an id.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$classes/module-info.class" "$classes/META-INF/versions"

# The app's font "Cicle Fina.ttf" is a copy of a font this machine has (Debian's fonts-dejavu-core).
mkdir -p "$t/font-assets"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans-ExtraLight.ttf "$t/font-assets/Cicle Fina.ttf"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_dirs[@]}" \
  -A "$base/src/main/assets" -A "$base/stubs/assets" -A "$t/font-assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --custom-package com.calvavik ${extra:+--extra-packages "$extra"} \
  -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
PROPS
