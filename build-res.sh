#!/usr/bin/env bash
# Resources and AIDL for the Maven build (called by maven-antrun-plugin): unpacks the support-library
# aars, makes R with Debian's aapt and the AIDL interfaces with Debian's aidl.
set -euo pipefail
out=${1:-target}
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/generated-sources/aidl"
res=(-S src/main/res)
pkgs=(com.realsil.ota com.realsil.sdk.support com.realsil.sdk.dfu.support com.realsil.sdk.dfu.quality com.realsil.sdk.bbpro)
for a in "$out"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d="$out/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  fi
  case "$n" in androidx.test.*) continue ;; esac   # test runtime classes only
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/classes/resources.ap_"
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r f; do
    grep -q '^parcelable' "$f" || aidl -Isrc/main/aidl -o"$out/generated-sources/aidl" "$f"
  done
fi
