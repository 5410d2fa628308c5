#!/usr/bin/env bash
# Called by the pom in generate-sources, after the aars are copied to target/aars/{main,all}.
# Unpacks each aar: its classes go to target/classes (test-only aars to target/test-classes);
# then one aapt run makes R.java for the app and every library with an R.txt, and the resource
# apk ($1) that Robolectric loads.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for a in "$t"/aars/all/*.aar; do
  n=$(basename "$a" .aar)
  d="$t/aar/$n"
  unzip -qo "$a" -d "$d"
  out="$t/test-classes"
  [ -e "$t/aars/main/$n.aar" ] && out="$t/classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$j" ] && unzip -qo "$j" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  if [ -d "$d/res" ]; then
    # aapt 1 wants <item type="id" name="x"/> where newer aars write <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$1" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
