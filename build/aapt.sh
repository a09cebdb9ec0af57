#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes,
# makes R and the binary resources with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
framework_res=$1
top=$(pwd)
cd target
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes generated-sources/r test-classes/com/android/tools
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "aar-x/$n"
  unzip -q -o "$f" -d "aar-x/$n"
  if [ -f "aar-x/$n/classes.jar" ]; then
    unzip -q -o "aar-x/$n/classes.jar" -d classes -x 'META-INF/*'
  fi
done
rm -rf aars
# The first -S that defines a name wins: the app, then material, then appcompat, then the rest.
res_dirs=()
packages=()
for d in aar-x/material-* aar-x/appcompat-* aar-x/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ ! " ${res_dirs[*]} " == *" $d/res "* ]]; then
    res_dirs+=("$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
s_args=()
for r in "${res_dirs[@]}"; do s_args+=(-S "$r"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${s_args[@]}" \
  -A "$top/src/main/assets" -I "$framework_res" \
  -J generated-sources/r --extra-packages "$extra" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=tr.com.torterix.iu.auzef
EOF
