#!/usr/bin/env bash
# Makes R.java and the binary resources (target/resources.ap_) with Debian's aapt from src/main/res
# and every AAR's res, and puts each AAR's classes into target/classes. The pom runs it in
# generate-sources, after copy-dependencies has put the AARs into target/aar.
set -euo pipefail
cd "$(dirname "$0")"
res=(-S src/main/res)
pkgs=()
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -f "$dir/classes.jar" ]; then
    (cd target/classes && jar xf "../aar/$(basename "$dir")/classes.jar")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
