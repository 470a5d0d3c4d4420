#!/usr/bin/env bash
# Usage: aar.sh <basedir> <build dir> (antrun, generate-sources). Unzips each AAR copied to aars/{main,test}/*/,
# its classes.jar + libs/*.jar into classes/ or test-classes/, runs aapt, writes Robolectric's test_config.
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(cd "$2" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
pkg_of() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
APP_PKG=$(pkg_of "$MANIFEST")
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/r"
for scope in main test; do
  dest=$OUT/classes; if [ $scope = test ]; then dest=$OUT/test-classes; fi
  for aar in "$OUT"/aars/$scope/*/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    dir=$(dirname "$aar"); unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
  done
done
res=(-S "$BASE/src/main/res")   # on duplicates the first -S wins: the app overrides libraries
pkgs=()
for dir in "$OUT"/aars/main/*/; do
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  # a library's classes use its own R class whenever its R.txt lists symbols (even with no res/)
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(pkg_of "$dir/AndroidManifest.xml")"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | { grep -vx -e "$APP_PKG" -e '' || true; } | paste -sd: -)
opts=(); if [ -n "$extra" ]; then opts+=(--extra-packages "$extra"); fi
if [ -d "$BASE/src/main/assets" ]; then opts+=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" "${res[@]}" "${opts[@]}" \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
mkdir -p "$OUT/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$MANIFEST" "$OUT/resources.ap_" "$APP_PKG" > "$OUT/test-classes/com/android/tools/test_config.properties"
