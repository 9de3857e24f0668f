#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs and jars that maven-dependency-plugin copied into
# target/libs, putting their classes in target/libs/classes, then links the app's and the AARs'
# resources with aapt into target/resources.apk and the libraries' R classes.
set -euo pipefail
libs=target/libs r=target/generated-sources/r
rm -rf "$libs/classes" "$libs/aar" "$r" && mkdir -p "$libs/classes" "$r"
res=() pkgs=()
for f in "$libs"/*.jar; do unzip -qo "$f" -d "$libs/classes"; done
for a in "$libs"/*.aar; do
  d=$libs/aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$libs/classes"; done
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# aapt v1 links against API 29, which has no foregroundServiceType "camera"; Robolectric reads the
# manifest itself, with it.
sed '/foregroundServiceType/d' src/main/AndroidManifest.xml > target/AndroidManifest.xml
# aapt v1 reads neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31).
find "$libs/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$r" -F target/resources.apk
# The app's own R.java is hand-written in src/main/java, with the ids that res/values/public.xml pins.
rm "$r/com/example/gazereader/R.java"
