#!/bin/bash
# Run by Maven in generate-sources: unpacks each aar's classes into target/classes and makes, in one aapt run,
# com.app.ral.R, com.app.devlib.R and each library's R (same ids), plus target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=com.app.devlib
for a in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I "$1" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
