#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR dependencies (their classes into
# target/classes, or target/test-classes for test-only AARs), runs aapt over the app's resources
# and each AAR's, so that R is made for the app and every library package, and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/aapt

unpack() { # $1 = aar file, $2 = classes folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$T/aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    if [ -n "$(unzip -Z1 "$jar" | grep -v "^META-INF/")" ]; then
      unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    fi
  done
}

main_aars=()
for aar in $T/aar-files/main/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" $T/classes
  main_aars+=("$(basename "$aar" .aar)")
done
for aar in $T/aar-files/all/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  [ -f "$T/aar-files/main/$name.aar" ] || unpack "$aar" $T/test-classes
done

res_args=()
packages=()
for name in "${main_aars[@]}"; do
  dir=$T/aars/$name
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.solnorel\.longcube$' | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  -J $T/generated-sources/aapt -F $T/resources.ap_ \
  ${extra:+--extra-packages "$extra"}

mkdir -p $T/test-classes/com/android/tools
{
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$(cd $T && pwd)/resources.ap_"
  echo "android_custom_package=com.solnorel.longcube"
  [ -d src/main/assets ] && echo "android_merged_assets=$PWD/src/main/assets"
  true
} > $T/test-classes/com/android/tools/test_config.properties
