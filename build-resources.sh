#!/bin/bash
# Run by Maven (antrun, generate-sources). Unpacks the AARs that the dependency plugin copied to
# target/aar (target/aar-test for test-only ones), puts their classes where kotlinc, javac and
# surefire see them (target/classes, target/test-classes), and makes R for the app and for every
# AAR's package with Debian's aapt, together with target/resources.ap_ that Robolectric reads.
set -e
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
pkgs=()
for aar in aar/*.aar aar-test/*.aar; do
  [ -f "$aar" ] || continue
  dir=unpacked/$(basename "$aar" .aar)
  out=classes
  case $aar in aar-test/*) out=test-classes ;; esac
  rm -rf "$dir"; mkdir -p "$dir" "$out"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x META-INF/MANIFEST.MF
  done
  if [ "$out" = classes ]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J generated-sources/r -F resources.ap_
