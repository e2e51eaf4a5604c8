#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aar libraries that
# dependency:copy-dependencies put in target/aars/<scope>/ (their classes into
# target/classes, or target/test-classes for test scope), then makes R and
# target/resources.ap_ with Debian's aapt from the app's and the libraries' res.
# Argument: the framework-res.apk to build against.
set -euo pipefail
framework=$1
top=$(pwd)
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/tmp"
res=() packages=()
for scope in compile test; do
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for lib in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$lib" ] && (cd "$dest" && jar xf "$lib")
    done
    [ "$scope" = compile ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# Robolectric finds the resources through this file on the test classpath.
mkdir -p "$t/test-classes/com/android/tools"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$t/resources.ap_" "$top/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
