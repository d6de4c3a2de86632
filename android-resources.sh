#!/usr/bin/env bash
# Build step (run by pom.xml in generate-sources, from the project folder): puts each AAR's classes
# on the class path and links the app's and the AARs' res with Debian's aapt into R classes and
# the resource package Robolectric reads.
set -eu
cd target
rm -rf aar; mkdir -p aar classes generated-sources/r
res=(); packages=()
for f in aar-files/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt1 does not know aapt2's short <id name="x"/>.
    grep -rlZ '<id name=' "$d/res" | xargs -0 -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g'
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
