#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, androidx.test's into
# target/test-classes) and has Debian's aapt make R for the app and the AARs that carry resources.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aars; out=target/aar-unpacked; gen=target/generated-sources/r
mkdir -p "$out" "$gen" target/classes target/test-classes
res_args=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  dest=target/classes
  case "$name" in androidx.test*) dest=target/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
aapt package -f -m -0 wav --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview
